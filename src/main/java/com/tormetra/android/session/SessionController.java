/*
 * Creates sessions for a user id or from login name and password, ends them, and saves them; the
 * credential form returns a result object rather than a bare context.
 */
package com.tormetra.android.session;

import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SessionCreationResult;

public interface SessionController {

    SessionContext createContext(long userId);

    SessionCreationResult createContextByCredentials(String loginname, String password);

    void destroyContext(SessionContext sessionContext);

    void saveSessionContext(SessionContext sessionContext);
}
