/*
 * A SessionController that can also list every active session context it holds.
 */
package com.tormetra.android.session;

import com.tormetra.android.session.pojo.SessionContext;

import java.util.List;

public interface MultiSessionController extends SessionController {

    List<SessionContext> getActiveContexts();
}
