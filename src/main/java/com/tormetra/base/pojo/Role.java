/*
 * Role row with an id, alias and description, all readable; Personrole refers to it by role_id.
 */
package com.tormetra.base.pojo;

public class Role {

    private long id;
    private String alias;
    private String description;

    public long getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getDescription() {
        return description;
    }
}
