/*
 * Shared base for the session controllers: it resolves a person from a tag, barcode or login name
 * and password, hands the person id to the subclass's createContext, and deletes or checks stored
 * SessionContext rows. Database access goes through a WibaseDatabaseController obtained lazily
 * from the helper passed at construction. activeUserId is a LiveData that subclasses update with
 * postValue whenever a session is created, and updateActiveUser, defined by each subclass,
 * recomputes it from the stored rows. Password checks compare a salted hash of the trimmed
 * password with the stored hash, and role lookups filter person roles by their validity dates.
 */
package com.tormetra.android.session;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.login.model.LoginResult;
import com.tormetra.android.login.model.LoginStatus;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SessionCreationResult;
import com.tormetra.android.session.pojo.SimpleRole;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.WibaseDatabaseController;
import com.tormetra.base.pojo.PersonMobile;
import com.tormetra.base.pojo.Personrole;
import com.tormetra.base.pojo.Role;

import java.util.ArrayList;
import java.util.List;

public abstract class WibaseSessionController implements SessionController {

    private WiSQLiteOpenHelper sqlHelper;
    private WibaseDatabaseController dbc;
    /**
     * Initialised before the constructor body runs, so it already exists when the constructor
     * calls the subclass's updateActiveUser.
     */
    protected MutableLiveData<Long> activeUserId = new MutableLiveData<>();

    public WibaseSessionController(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
        // Calls the subclass override during construction, so the active user reflects rows
        // already stored when the singleton is first built; overrides must not rely on subclass
        // instance fields, which are not yet set at this point.
        updateActiveUser();
    }

    protected abstract void updateActiveUser();

    public WibaseDatabaseController getDatabaseController() {
        if(dbc == null) {
            // Built on first use from the helper given to the constructor.
            dbc = WibaseDatabaseController.getInstance(sqlHelper);
        }
        return dbc;
    }

    public WiSQLiteOpenHelper getSqlHelper() {
        // Returns the helper held by the database controller, not the sqlHelper field directly.
        return getDatabaseController().getSqlHelper();
    }

    public Context getAppContext() {
        return getSqlHelper().getContext();
    }

    public SessionContext createContextByTag(String tag) {
        return createContextByTagOrBarcode(true, tag);
    }

    public SessionContext createContextByBarcode(String barcode) {
        return createContextByTagOrBarcode(false, barcode);
    }

    private SessionContext createContextByTagOrBarcode(boolean tag, String tagOrBarcode) {

        SessionContext result = null;

        PersonMobile mobile = getPersonMobileByTagOrBarcode(tag, tagOrBarcode);
        // An unknown tag or barcode yields null and creates no session.
        if(mobile != null) {
            result = createContext(mobile.getId());
        }

        return result;
    }

    @Override
    public SessionCreationResult createContextByCredentials(String loginname, String password) {

        LoginResult loginResult = getPersonMobileByCredentials(loginname, password);

        // Only SUCCESS creates a context; PASSWORD_NOT_SET still reports the person id so the
        // caller can tell who must set a password, and any other status is reported as
        // INVALID_CREDENTIALS with no id.
        switch(loginResult.getStatus()) {
            case SUCCESS:
                SessionContext context = createContext(loginResult.getPersonId());
                return new SessionCreationResult(context, LoginStatus.SUCCESS, loginResult.getPersonId());
            case PASSWORD_NOT_SET:
                return new SessionCreationResult(null, LoginStatus.PASSWORD_NOT_SET, loginResult.getPersonId());
            default:
                return new SessionCreationResult(null, LoginStatus.INVALID_CREDENTIALS, null);
        }
    }

    @Override
    public void destroyContext(SessionContext sessionContext) {
        // A null context is ignored; otherwise the row is deleted and the active user recomputed
        // from what remains.
        if(sessionContext != null) {
            getSqlHelper().delete(sessionContext);
            updateActiveUser();
        }
    }

    public boolean hasActiveContext() {
        List<SessionContext> contexts = getSqlHelper().select(SessionContext.class);
        List<SessionContext> activeContexts = new ArrayList<>();
        for(SessionContext context : contexts) {
            // Checking has a side effect: each expired row is deleted through destroyContext,
            // which also re-posts the active user after every deletion.
            if(context.isExpired()) {
                destroyContext(context);
            } else {
                activeContexts.add(context);
            }
        }
        return !activeContexts.isEmpty();
    }

    public boolean verifyPassword(PersonMobile mobile, String password) {
        // Goes through the loginname lookup; only a match on this person's own row counts.
        LoginResult loginResult = getPersonMobileByCredentials(mobile.getLoginname(), password);
        return (loginResult.getStatus() == LoginStatus.SUCCESS && Long.valueOf(mobile.getId()).equals(loginResult.getPersonId()));
    }

    public boolean isLoggedIn(PersonMobile mobile) {
        WiSQLiteOpenHelper sqlHelper = getSqlHelper();
        String[] args = {""+mobile.getId(), ""+DatetimeUtils.currentTimeMillisUTC()};
        // Rows with sessionEnd at or after now count, and rows stored with sessionEnd 0 (no end).
        List<SessionContext> ctx = sqlHelper.select(SessionContext.class, "userid = ? and (sessionEnd = 0 or sessionEnd >= ?)", args);
        return ctx != null && !ctx.isEmpty();
    }

    protected PersonMobile getPersonMobileByTagOrBarcode(boolean tag, String tagOrBarcode) {
        WibaseDatabaseController dbc = getDatabaseController();
        if(tag) {
            return dbc.getPersonMobileByTag(tagOrBarcode);
        } else {
            return dbc.getPersonMobileByBarcode(tagOrBarcode);
        }
    }

    protected LoginResult getPersonMobileByCredentials(String loginname, String password) {

        LoginResult result;

        // A null or empty login name fails at once without a database query.
        if(loginname == null || loginname.isEmpty()) {
            result = new LoginResult(LoginStatus.INVALID_CREDENTIALS, null);
        } else {

            // A null password is checked as the empty string, and both inputs are trimmed, so "
            // secret " and "secret" produce the same hash.
            if(password == null) {
                password = "";
            }

            String[] args = {loginname.trim()};
            password = password.trim();

            WiSQLiteOpenHelper sqlHelper = getDatabaseController().getSqlHelper();

            List<PersonMobile> mobiles = sqlHelper.select(PersonMobile.class, "loginname = ?", args);
            if(mobiles != null) {

                boolean success = false;
                Long personId = null;

                boolean passwordNotSet = false;

                // Rows sharing the login name are checked in order and the loop stops at the first
                // row that either matches or has no stored hash, so a row without a password ahead
                // of a matching row yields PASSWORD_NOT_SET.
                for(PersonMobile mobile : mobiles) {
                    passwordNotSet = false;

                    String salt = mobile.getPasswordsalt();
                    String hash = mobile.getPasswordhash();

                    // A missing salt is hashed as the empty string.
                    if(salt == null) {
                        salt = "";
                    }

                    if(hash != null && !hash.isEmpty()) {

                        if(Utils.createdSaltedPassword(password, salt).equals(hash)) {
                            success = true;
                            personId = mobile.getId();
                            break;
                        }

                    } else {
                        personId = mobile.getId();
                        passwordNotSet = true;
                        break;
                    }
                }

                // PASSWORD_NOT_SET takes priority; an empty result list or no matching hash gives
                // INVALID_CREDENTIALS with no person id.
                if(passwordNotSet) {
                    result = new LoginResult(LoginStatus.PASSWORD_NOT_SET, personId);
                } else {
                    if(success) {
                        result = new LoginResult(LoginStatus.SUCCESS, personId);
                    } else {
                        result = new LoginResult(LoginStatus.INVALID_CREDENTIALS, null);
                    }
                }

            } else {
                result = new LoginResult(LoginStatus.INVALID_CREDENTIALS, null);
            }
        }

        return result;
    }

    protected List<SimpleRole> getSimpleRoles(long personId) {
        List<SimpleRole> roles = new ArrayList<>();
        // Queries through the sqlHelper field rather than getSqlHelper.
        List<Personrole> personRoles = sqlHelper.select(Personrole.class, "person_id",
                "=", ""+personId);

        if(personRoles != null && !personRoles.isEmpty()) {
            List<String> roleIds = new ArrayList<>();
            for(Personrole role : personRoles) {
                long currentTimeMillis = DatetimeUtils.currentTimeMillisUTC();
                long validFrom = DatetimeUtils.getFirstMillisecondOfDay(currentTimeMillis);

                // A role counts when its validfrom is above 0 and either it has no end (validtil
                // 0) or its end is after the first millisecond of today; validfrom is not compared
                // with now. E.g. validtil at noon yesterday falls before the start of today and is
                // dropped, while validtil at noon today is kept even after noon has passed.
                if(role.getValidfrom() > 0l && (role.getValidtil() == 0
                        || role.getValidtil() > validFrom)) {
                    roleIds.add("" + role.getRole_id());
                }
            }
            List<Role> poroRoles = sqlHelper.selectIn(Role.class, "id", roleIds);
            if(poroRoles != null && !poroRoles.isEmpty()) {
                for(Role poroRole : poroRoles) {
                    SimpleRole simpleRole = new SimpleRole();
                    simpleRole.setId(poroRole.getId());
                    simpleRole.setAlias(poroRole.getAlias());
                    simpleRole.setDescription(poroRole.getDescription());
                    roles.add(simpleRole);
                }
            }
        }

        return roles;
    }

    /**
     * Unlike hasActiveContext, this only collects expired rows and deletes nothing.
     */
    public List<SessionContext> getInvalidSessions() {
        List<SessionContext> contexts = getSqlHelper().select(SessionContext.class);
        List<SessionContext> listInvalidContexts = new ArrayList<>();
        for(SessionContext context : contexts) {
            if(context.isExpired()) {
                listInvalidContexts.add(context);
            }
        }
        return listInvalidContexts;
    }

    @Override
    public void saveSessionContext(SessionContext sessionContext) {
        if(sessionContext != null) {
            // A null context is ignored; the active user is not recomputed here, unlike in
            // destroyContext.
            getSqlHelper().updateOrInsert(sessionContext);
        }
    }

    public LiveData<Long> getActiveUserId() {
        return activeUserId;
    }

    public void setActiveUserId(Long activeUserId) {
        // postValue delivers on the main thread later, so a getValue right after may still return
        // the old id, and of several quick posts observers may see only the last.
        this.activeUserId.postValue(activeUserId);
    }

}
