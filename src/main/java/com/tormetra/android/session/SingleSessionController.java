/*
 * A SessionController built around one active session, with access to that session and its user
 * and a way to end it.
 */
package com.tormetra.android.session;

import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SimpleUser;

public interface SingleSessionController extends SessionController {

    SimpleUser getAuthenticatedUser();

    SessionContext getActiveContext();

    void destroyActiveContext();
}
