/*
 * Immutable outcome of a login attempt: its status and a person id, which the boxed Long allows to
 * be null.
 */
package com.tormetra.android.login.model;

public class LoginResult {

    private final LoginStatus status;
    private final Long personId;

    public LoginResult(LoginStatus status, Long personId) {
        this.status = status;
        this.personId = personId;
    }

    public LoginStatus getStatus() {
        return status;
    }

    public Long getPersonId() {
        return personId;
    }
}
