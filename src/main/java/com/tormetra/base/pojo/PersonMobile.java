/*
 * Person row for login and display: login name, password salt and hash, first and last name, photo
 * and language. It also stores tag and barcode, which have no getters.
 */
package com.tormetra.base.pojo;

public class PersonMobile {

    private long id;
    private String loginname;
    /**
     * The salt and hash are only returned as stored; nothing in this class checks a password
     * against them.
     */
    private String passwordsalt;
    private String passwordhash;
    private String firstname;
    private String lastname;
    private String photo;
    private long language_id;
    private String tag;
    private String barcode;

    public long getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getPasswordsalt() {
        return passwordsalt;
    }

    public String getPasswordhash() {
        return passwordhash;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getPhoto() {
        return photo;
    }

    public long getLanguage_id() {
        return language_id;
    }
}
