/*
 * Treats the SessionContext row with id 1 as the single login session, reusing the shared login
 * and lookup logic of WibaseSessionController. createContext writes that row through
 * updateOrInsert, getActiveContext and updateActiveUser read it back by the same id, and
 * destroyActiveContext deletes it. A single process-wide instance is built on the first
 * getInstance call. getAuthenticatedUser turns the stored session into display data, including the
 * person's currently valid roles.
 */
package com.tormetra.android.session;

import android.util.Log;

import com.tormetra.android.common.Constants;
import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SimpleUser;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.PersonMobile;

public final class WibaseSingleSessionController extends WibaseSessionController implements SingleSessionController {

    private static WibaseSingleSessionController INSTANCE;

    private WibaseSingleSessionController(WiSQLiteOpenHelper sqlHelper) {
        super(sqlHelper);
    }

    /**
     * Only the first call's helper is used; later calls return the same instance, and synchronized
     * stops two threads from each building one.
     */
    public synchronized static WibaseSingleSessionController getInstance(WiSQLiteOpenHelper sqlHelper) {
        if(INSTANCE == null) {
            INSTANCE = new WibaseSingleSessionController(sqlHelper);
        }
        return INSTANCE;
    }

    protected void updateActiveUser() {
        SessionContext context = getActiveContext();
        if(context != null) {
            activeUserId.postValue(context.getUserid());
        } else {
            activeUserId.postValue(null);
        }
    }

    public SessionContext createContext(long userId) {
        SessionContext ctx = new SessionContext();

        final long singleContextId = 1;
        // Using the same id on every login means each new login is written to the row that
        // getActiveContext reads.
        ctx.setId(singleContextId);

        ctx.setUserid(userId);
        ctx.setSessionStart(DatetimeUtils.currentTimeMillisUTC());

        long expiresIn = SessionUtils.getMaxSessionDuration(getAppContext());
        // As in the multi-session controller, a duration of 0 stores sessionEnd 0 (no end);
        // otherwise the end is start plus duration.
        if(expiresIn == 0) {
            ctx.setSessionEnd(0);
            ctx.setSessionType(3L);
        }
        else {
            ctx.setSessionEnd(ctx.getSessionStart()+expiresIn);
            ctx.setSessionType(1L);
        }

        activeUserId.postValue(userId);
        getSqlHelper().updateOrInsert(ctx);

        return ctx;
    }

    @Override
    public SimpleUser getAuthenticatedUser() {
        SessionContext context = getActiveContext();
        if(context != null) {
            long personId = context.getUserid();
            PersonMobile mobile = getSqlHelper().select(PersonMobile.class, personId);
            if(mobile != null) {
                SimpleUser user = new SimpleUser();
                user.setId(mobile.getId());
                user.setFirstname(mobile.getFirstname());
                user.setLastname(mobile.getLastname());
                user.setPhoto(mobile.getPhoto());

                // Language id 4 gets "bg"; other ids use the constant map, and ids missing from it
                // leave the locale unset.
                if(mobile.getLanguage_id() == 4) {
                    Log.d(getClass().getName(), "set locale to bg");
                    user.setLocale("bg");
                } else if(Constants.LOCALE.ABBREVIATION.containsKey(mobile.getLanguage_id())) {
                    String locale = Constants.LOCALE.ABBREVIATION.get(mobile.getLanguage_id());
                    user.setLocale(locale);
                }

                // Roles are attached only here; the multi-session user list carries none.
                user.setRoles(getSimpleRoles(mobile.getId()));

                return user;
            }
        }
        // Null when no session row exists or its user has no PersonMobile row.
        return null;
    }

    @Override
    public SessionContext getActiveContext() {
        return getSqlHelper().select(SessionContext.class, 1L);
    }

    @Override
    public void destroyActiveContext() {
        // If the lookup returns null, destroyContext ignores it and the active user is left as it
        // is.
        destroyContext(getActiveContext());
    }

}
