/*
 * Immutable result of one login attempt: the session context and person id travel with the status,
 * and the two checks let callers branch on success or on a password that still has to be set.
 */
package com.tormetra.android.session.pojo;

import com.tormetra.android.login.model.LoginStatus;

/**
 * Result of a session creation attempt.
 * Contains the session context and login status.
 */
public class SessionCreationResult {

  private final SessionContext sessionContext;
  private final LoginStatus status;
  private final Long personId;

  public SessionCreationResult(SessionContext sessionContext, LoginStatus status, Long personId) {
    this.sessionContext = sessionContext;
    this.status = status;
    this.personId = personId;
  }

  public SessionContext getSessionContext() {
    return sessionContext;
  }

  public LoginStatus getStatus() {
    return status;
  }

  public Long getPersonId() {
    return personId;
  }

  /**
   * Compares against the enum constant, so a null status gives false instead of throwing.
   */
  public boolean isSuccess() {
    return status == LoginStatus.SUCCESS;
  }

  public boolean needsPasswordSetup() {
    return status == LoginStatus.PASSWORD_NOT_SET;
  }
}
