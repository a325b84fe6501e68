/*
 * Exercises single-session and multi-session login against a Robolectric SQLite database that
 * setUp fills with people, roles and role assignments. The tests cover credentials, tags, barcodes
 * and person ids as ways to log in. Each one checks the resulting SessionContext and SimpleUser:
 * locale taken from the language id, only roles still valid, and removal of expired sessions.
 * Every controller is reached through getInstance(sqlHelper), so the reset in setUp has to run
 * before anything else.
 */
package com.tormetra.android.session;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.tormetra.android.login.model.LoginStatus;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SessionCreationResult;
import com.tormetra.android.session.pojo.SimpleUser;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.WibaseDatabaseController;
import com.tormetra.base.pojo.PersonMobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {

    /**
     * Every controller in a test uses this helper, so they all read the rows inserted in setUp.
     */
    private WiSQLiteOpenHelper sqlHelper;

    @Before
    public void setUp() throws Exception {
        // the controllers are process-wide singletons; each test gets them fresh over its own database
        for (Class<?> c : new Class<?>[]{WibaseSingleSessionController.class, WibaseMultiSessionController.class, WibaseDatabaseController.class}) {
            // If a class stops declaring a static INSTANCE field, getDeclaredField throws and
            // every test fails in setUp.
            Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
        sqlHelper = new WiSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        long now = System.currentTimeMillis();
        // Person 7 stores salt s1 and a hash built by the same Utils helper the login compares
        // against. Language 2, tag TAG7 and barcode P7 are the keys used by the tag and barcode
        // logins.
        db.execSQL("insert into PersonMobile (id, loginname, passwordsalt, passwordhash, firstname, lastname, language_id, tag, barcode) values (?,?,?,?,?,?,?,?,?)",
                new Object[]{7, "anna", "s1", Utils.createdSaltedPassword("geheim", "s1"), "Anna", "Alt", 2, "TAG7", "P7"});
        // Person 8 has no salt or hash, so a credentials login for this person asks for a password
        // to be set. Language 4 gives this person a different locale.
        db.execSQL("insert into PersonMobile (id, loginname, firstname, language_id) values (8, 'neu', 'Neu', 4)");
        db.execSQL("insert into Role (id, alias, description) values (1, 'cashier', 'Kasse'), (2, 'old', 'Alt')");
        // Role 1 has validtil 0 and is still treated as valid. Role 2 ended two days ago (86400000
        // ms is one day), so it must be left out of the user's roles.
        db.execSQL("insert into Personrole (id, person_id, role_id, validfrom, validtil) values (1, 7, 1, 1, 0), (2, 7, 2, 1, ?)",
                new Object[]{now - 2 * 86400000L});
    }

    @Test
    public void credentialsLogin() {
        WibaseSingleSessionController single = WibaseSingleSessionController.getInstance(sqlHelper);
        // Spaces around the login name and the password do not stop the login.
        SessionCreationResult ok = single.createContextByCredentials(" anna ", "geheim ");
        assertTrue(ok.isSuccess());
        assertEquals(7L, ok.getSessionContext().getUserid());
        assertEquals(LoginStatus.INVALID_CREDENTIALS, single.createContextByCredentials("anna", "falsch").getStatus());
        // An empty login name is refused with INVALID_CREDENTIALS, even when the password is
        // correct.
        assertEquals(LoginStatus.INVALID_CREDENTIALS, single.createContextByCredentials("", "geheim").getStatus());
        // Person 8 has no stored password, so the result asks for password setup, carries the
        // person id 8 and has no session context.
        SessionCreationResult notSet = single.createContextByCredentials("neu", "x");
        assertTrue(notSet.needsPasswordSetup());
        assertEquals(Long.valueOf(8), notSet.getPersonId());
        assertNull(notSet.getSessionContext());
    }

    @Test
    public void singleUserHasLocaleAndOnlyValidRoles() {
        WibaseSingleSessionController single = WibaseSingleSessionController.getInstance(sqlHelper);
        assertNotNull(single.createContextByTag("TAG7"));
        assertNull(single.createContextByTag("nope"));
        SimpleUser user = single.getAuthenticatedUser();
        // Language id 2 gives locale "en".
        assertEquals("en", user.getLocale());
        // Only one role remains because role 2 has expired.
        assertEquals(1, user.getRoles().size());
        assertEquals("cashier", user.getRoles().get(0).getAlias());
        single.destroyActiveContext();
        assertNull(single.getAuthenticatedUser());
    }

    @Test
    public void multiKeepsSessionsAndDropsExpired() {
        // The session limit is 60000 ms. commit() writes it synchronously before the controller is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(SessionUtils.PREF_MAX_SESSION_DURATION, 60000).commit();
        WibaseMultiSessionController multi = WibaseMultiSessionController.getInstance(sqlHelper);
        SessionContext first = multi.createContextByBarcode("P7");
        multi.createContext(8);
        assertEquals(2, multi.getActiveContexts().size());
        assertEquals(2, multi.getAuthenticatedUsers().size());
        // Users are listed in creation order, so index 1 is person 8, and language id 4 gives
        // locale "bg".
        assertEquals("bg", multi.getAuthenticatedUsers().get(1).getLocale());
        assertTrue(multi.isLoggedIn(sqlHelper.select(PersonMobile.class, 7L)));

        // Moving the session end into the past and saving the context expires person 7's session.
        // The session for person 8 remains.
        first.setSessionEnd(System.currentTimeMillis() - 1);
        multi.saveSessionContext(first);
        assertTrue(multi.hasActiveContext());
        assertEquals(1, multi.getActiveContexts().size());
        assertNull(multi.getActiveContextByUserId(7));
    }

    @Test
    public void passwordCheckAndUnlimitedSessionKeepToTheirPerson() {
        // A second person shares the login name anna but has salt s2 and a different password.
        sqlHelper.getWritableDatabase().execSQL("insert into PersonMobile (id, loginname, passwordsalt, passwordhash, firstname, language_id) values (9, 'anna', 's2', ?, 'Anna', 2)",
                new Object[]{Utils.createdSaltedPassword("anders", "s2")});
        WibaseMultiSessionController multi = WibaseMultiSessionController.getInstance(sqlHelper);
        PersonMobile anna = sqlHelper.select(PersonMobile.class, 7L);
        // The check uses only person 7's own salt and hash, so the password of the other anna does
        // not match.
        assertTrue(multi.verifyPassword(anna, "geheim"));
        assertFalse(multi.verifyPassword(anna, "anders"));
        // This test sets no maximum session duration, and the new session counts as logged in.
        multi.createContext(7);
        assertTrue(multi.isLoggedIn(anna));
    }
}
