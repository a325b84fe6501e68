/*
 * Data holder for a role's id, alias and description, of which only the alias can be read back.
 */
package com.tormetra.android.session.pojo;

public class SimpleRole {

    private long id;
    private String alias;
    private String description;

    public void setId(long id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
