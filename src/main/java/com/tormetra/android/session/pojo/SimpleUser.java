/*
 * Data holder for a user's id, names, photo, locale and roles; only locale and roles can be read
 * back, and the other fields are write-only here.
 */
package com.tormetra.android.session.pojo;

import java.util.List;

public class SimpleUser {

    private long id;
    private String firstname;
    private String lastname;
    private String photo;
    private String locale;
    private List<SimpleRole> roles;

    public void setId(long id) {
        this.id = id;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Returns the stored list itself, which is null until setRoles is called.
     */
    public List<SimpleRole> getRoles() {
        return roles;
    }

    public void setRoles(List<SimpleRole> roles) {
        this.roles = roles;
    }
}
