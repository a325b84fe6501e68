/*
 * Keeps several concurrent login sessions, one stored SessionContext row per sign-in, on top of
 * the shared login and lookup logic of WibaseSessionController. A single process-wide instance is
 * built on the first getInstance call. createContext inserts a new row and posts the user id to
 * activeUserId, and updateActiveUser treats the first stored row as the active one.
 * getAuthenticatedUsers joins each stored session to its PersonMobile row to build display data
 * for every signed-in person.
 */
package com.tormetra.android.session;

import android.util.Log;

import com.tormetra.android.common.Constants;
import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SimpleUser;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.PersonMobile;

import java.util.ArrayList;
import java.util.List;

public class WibaseMultiSessionController extends WibaseSessionController implements MultiSessionController {

    private static WibaseMultiSessionController INSTANCE;

    private WibaseMultiSessionController(WiSQLiteOpenHelper sqlHelper) {
        super(sqlHelper);
    }

    /**
     * Only the first call's sqlHelper is used; later calls return the existing instance whatever
     * helper they pass, and synchronized keeps two threads from each building one.
     */
    public synchronized static WibaseMultiSessionController getInstance(WiSQLiteOpenHelper sqlHelper) {
        if(INSTANCE == null) {
            INSTANCE = new WibaseMultiSessionController(sqlHelper);
        }
        return INSTANCE;
    }

    @Override
    protected void updateActiveUser() {
        if(!getActiveContexts().isEmpty()) {
            // The active user is the first row the unfiltered select returns, so which user counts
            // as active follows the helper's row order.
            activeUserId.postValue(getActiveContexts().get(0).getUserid());
        } else {
            activeUserId.postValue(null);
        }
    }

    public SessionContext createContext(long userId) {

        SessionContext ctx = new SessionContext();
        ctx.setUserid(userId);
        ctx.setSessionStart(DatetimeUtils.currentTimeMillisUTC());

        long expiresIn = SessionUtils.getMaxSessionDuration(getAppContext());
        // A configured duration of 0 gives a session with no end: sessionEnd is stored as 0, which
        // isLoggedIn counts as still open.
        if(expiresIn == 0) {
            ctx.setSessionEnd(0);
            ctx.setSessionType(3L);
        }
        else {
            // Otherwise the end is start plus duration, e.g. start 1,000,000 ms and duration
            // 3,600,000 ms give sessionEnd 4,600,000.
            ctx.setSessionEnd(ctx.getSessionStart()+expiresIn);
            ctx.setSessionType(1L);
        }

        activeUserId.postValue(userId);
        // No lookup for an existing row of the same user is made before the insert.
        getSqlHelper().insertWithNextPositiveId(ctx);

        return ctx;
    }

    @Override
    public List<SessionContext> getActiveContexts() {
        return getSqlHelper().select(SessionContext.class);
    }

    public SessionContext getActiveContextByUserId(long userId) {

        SessionContext context = null;
        List<SessionContext> contexts = getSqlHelper().select(SessionContext.class, "userid", "=", ""+userId);
        if (contexts != null && !contexts.isEmpty()) {
            for (SessionContext ctx : contexts) {
                // The userid filter is checked again in memory; the first matching row wins and
                // null is returned when none match.
                if (ctx.getUserid() == userId) {
                    context = ctx;
                    break;
                }
            }
        }

        return context;
    }

    public List<SimpleUser> getAuthenticatedUsers() {

        List<SimpleUser> simpleUsers = new ArrayList<>();

        List<SessionContext> sessions = getSqlHelper().select(SessionContext.class);
        for(SessionContext context : sessions) {

            long personId = context.getUserid();
            PersonMobile mobile = getSqlHelper().select(PersonMobile.class, "id", ""+personId);
            if(mobile != null) {
                SimpleUser user = new SimpleUser();
                user.setId(mobile.getId());
                user.setFirstname(mobile.getFirstname());
                user.setLastname(mobile.getLastname());
                user.setPhoto(mobile.getPhoto());

                // Language id 4 is set to "bg" directly; other ids take their abbreviation from
                // the constant map, and an id missing from it leaves the locale unset.
                if(mobile.getLanguage_id() == 4) {
                    Log.d(getClass().getName(), "set locale to bg");
                    user.setLocale("bg");
                } else if(Constants.LOCALE.ABBREVIATION.containsKey(mobile.getLanguage_id())) {
                    String locale = Constants.LOCALE.ABBREVIATION.get(mobile.getLanguage_id());
                    user.setLocale(locale);
                }

                simpleUsers.add(user);
            }
        }
        // Callers get null, not an empty list, when no stored session maps to an existing person.
        if(simpleUsers.isEmpty()) {
            simpleUsers = null;
        }

        return simpleUsers;
    }
}
