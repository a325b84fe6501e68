/*
 * Possible outcomes of a login attempt, carried in LoginResult.
 */
package com.tormetra.android.login.model;

public enum LoginStatus {
    SUCCESS,
    PASSWORD_NOT_SET,
    INVALID_CREDENTIALS
}
