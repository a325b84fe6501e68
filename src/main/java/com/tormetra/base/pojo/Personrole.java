/*
 * Assigns a role to a person for the span from validfrom to validtil; the getters expose that span
 * and role_id.
 */
package com.tormetra.base.pojo;

public class Personrole {

    private long id;
    private long person_id;
    private long role_id;
    private long validfrom;
    /** 0 means open-ended. */
    private long validtil;

    public long getValidfrom() {
        return validfrom;
    }

    public long getValidtil() {
        return validtil;
    }

    public long getRole_id() {
        return role_id;
    }
}
