/*
 * Runs a POS login screen's start-up. onCreate initialises encryption and sets the layout. When no
 * device registration is stored, it starts initSync on a background thread, which registers the
 * device, downloads the data that synctypeNeedData lets through, saves the registration only after
 * that, and reports back on the UI thread. onResume refreshes the menu only once a registration
 * exists. A login goes from the onBeforeLogin dialog through login to onLoginSuccess, or through
 * askNewPassword for a user who still has to set a password.
 */
package com.tormetra.android.pos.view.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoDialogListener;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.repository.CashbookRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.security.AndroidEnctyptionHelper;
import com.tormetra.android.session.Utils;
import com.tormetra.android.session.WibaseMultiSessionController;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.session.pojo.SessionCreationResult;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.android.synclog.pojo.DeviceRegistration;

import java.util.UUID;

import javax.inject.Inject;

/**
 * Base of the login screen. A device without registration gets its first set-up: registration at
 * the sync server, download of each synctype for which synctypeNeedData is true, then
 * onInitSyncDone. Started with EXTRA_SETUP_TSE while the TSE is in use, it connects the TSE. Users
 * log in through the login dialog; a login opens the cash register screen.
 */
public abstract class LoginBaseActivity extends AppCompatActivity {

    private static final String LOGTAG = LoginBaseActivity.class.getName();

    /**
     * sqlHelper is read in onCreate and onResume, so it must be injected before onCreate runs.
     */
    @Inject
    WiSQLiteOpenHelper sqlHelper;

    @Inject
    CashbookRepository cashbookRepository;

    public WiSQLiteOpenHelper getSqlHelper() {
        return sqlHelper;
    }

    /** Sets the screen's content. */
    protected abstract void setLayout();

    /** Runs when the first set-up's download is done. */
    protected void onInitSyncDone() {
    }

    /**
     * Passed to SyncUtils.download as a method reference. Returning true for every synctype means
     * the base class downloads all of them, and a subclass narrows that by overriding.
     */
    public boolean synctypeNeedData(String synctype) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidEnctyptionHelper.init(this);
        setLayout();
        // A missing registration marks an unset device. initSync stores the registration only
        // after the download succeeds, so a failed set-up leaves it missing and the next onCreate
        // starts set-up again.
        if (SyncUtils.getDeviceRegistration(sqlHelper) == null) {
            initSync();
        }
        // Both the intent extra and the PREF_TSE_USED setting must be true; both default to false,
        // so either one missing skips the TSE.
        if (getIntent().getBooleanExtra(POSLoginActivity.EXTRA_SETUP_TSE, false)
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(WicashPreferencesRepository.PREF_TSE_USED, false)) {
            // binds the TSE service for the app's lifetime and connects its TSE
            new TSEServiceConnection(getApplicationContext()).ping().whenComplete((tse, e) -> {
                // A failure is only logged; the login screen carries on either way.
                if (e != null) {
                    WiLog.e(LOGTAG, "TSE set-up failed", e, true);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped during first set-up, which ends in onInitSyncDone instead.
        if (SyncUtils.getDeviceRegistration(sqlHelper) != null) {
            resumeGUI();
        }
    }

    public void resumeGUI() {
        invalidateOptionsMenu();
    }

    public void retryLoadingLicenseAndInitSync() {
        initSync();
    }

    private void initSync() {
        // An indeterminate, non-cancelable dialog that blocks the screen until the worker's UI
        // callback dismisses it.
        ProgressDialog wait = ProgressDialog.show(this, "Einrichtung", "Die Kasse wird eingerichtet...", true, false);
        // Network and database work runs off the UI thread; every UI step goes back through
        // runOnUiThread.
        new Thread(() -> {
            Exception failure = null;
            try {
                // The registration is obtained first but saved last, so it is stored only once all
                // needed data is present.
                DeviceRegistration registration = SyncUtils.register(this);
                SyncUtils.download(this, sqlHelper, this::synctypeNeedData);
                sqlHelper.updateOrInsert(registration);
            } catch (Exception e) {
                WiLog.e(LOGTAG, "first set-up failed", e);
                failure = e;
            }
            // failure is reassigned, so the lambda below needs this final copy. String.valueOf
            // turns a null message into the text "null", so error is non-null on every failure and
            // the check below always tells failure from success.
            String error = failure == null ? null : String.valueOf(failure.getMessage());
            runOnUiThread(() -> {
                wait.dismiss();
                if (error == null) {
                    onInitSyncDone();
                } else {
                    // Retry reruns the whole set-up, registration included; cancel leaves the
                    // device unregistered.
                    Dialog.yesNo(this, "Einrichtung fehlgeschlagen", "Die Kasse konnte nicht beim Server angemeldet werden: " + error,
                            "Erneut versuchen", "Abbrechen", new YesNoDialogListener() {
                                @Override
                                public void onYes() {
                                    retryLoadingLicenseAndInitSync();
                                }

                                @Override
                                public void onNo() {
                                }
                            });
                }
            });
        }).start();
    }

    /** Asks for login name and password. */
    public void onBeforeLogin(View v, boolean passwordFeatureActive) {
        EditText loginname = new EditText(this);
        loginname.setId(android.R.id.text1);
        loginname.setHint("Anmeldename");
        EditText password = new EditText(this);
        password.setId(android.R.id.text2);
        password.setHint("Passwort");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(loginname);
        form.addView(password);
        new AlertDialog.Builder(this).setTitle("Anmelden").setView(form)
                .setPositiveButton("Anmelden", (d, w) -> login(loginname.getText().toString(), password.getText().toString(), passwordFeatureActive))
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    private void login(String loginname, String password, boolean passwordFeatureActive) {
        // There are three outcomes: success opens a session; a user without a password may set
        // one; any other result shows a message.
        SessionCreationResult result = WibaseMultiSessionController.getInstance(sqlHelper).createContextByCredentials(loginname, password);
        if (result.isSuccess()) {
            onLoginSuccess(result.getSessionContext());
        } else if (result.needsPasswordSetup() && passwordFeatureActive) {
            askNewPassword(result.getPersonId());
        } else {
            Dialog.info(this, "Anmeldung fehlgeschlagen", result.needsPasswordSetup()
                    ? "Für diesen Benutzer ist noch kein Passwort gesetzt." : "Anmeldename oder Passwort ist falsch.");
        }
    }

    /** A user without password sets one, then is logged in. */
    private void askNewPassword(long personId) {
        EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Neues Passwort festlegen").setView(password)
                .setPositiveButton("Speichern", (d, w) -> {
                    // Surrounding spaces are dropped, so "  " counts as empty and is refused. The
                    // dialog still closes, and the user has to start the login again.
                    String newPassword = password.getText().toString().trim();
                    if (newPassword.isEmpty()) {
                        Dialog.info(this, "Anmeldung fehlgeschlagen", "Das Passwort darf nicht leer sein.");
                        return;
                    }
                    // Each new password gets a fresh random salt, stored next to the hash built
                    // from the password and that salt.
                    String salt = UUID.randomUUID().toString();
                    sqlHelper.getWritableDatabase().execSQL("update PersonMobile set passwordsalt = ?, passwordhash = ? where id = ?",
                            new Object[]{salt, Utils.createdSaltedPassword(newPassword, salt), personId});
                    // The session is created from the person id alone, without checking the
                    // credentials again.
                    onLoginSuccess(WibaseMultiSessionController.getInstance(sqlHelper).createContext(personId));
                })
                .setNegativeButton("Abbrechen", null)
                .show();
    }

    /** Opens the cash register screen, with a cashbook opened when the cashdesk has none open. */
    public void onLoginSuccess(SessionContext context) {
        // Runs before the cash register screen starts, so that screen already finds an open
        // cashbook.
        cashbookRepository.openCashbookIfNoneOpen();
        startActivity(new Intent(this, CashRegisterActivity.class));
    }
}
