/*
 * Login screen of the point-of-sale app: it sets up the theme, sync state and open-cashbook repair
 * in onCreate, then lets a user log in with the login button or a scanned barcode. Each login path
 * checks the licence, a minimum gap between attempts and a signing key pair, and asks for a booth
 * when none is stored. A successful login decides how the location's stock carries over from any
 * daily closing made today. resumeGUI re-checks the key pair, has German customers report the
 * cashdesk to Wicloud if needed, and then fills in the booth and cashdesk labels and pings the
 * TSE. After the first sync, onInitSyncDone creates the signing keys and the cashdesk record
 * before the screen is resumed.
 */
package com.tormetra.android.pos.view.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.tormetra.android.common.ScheduledServiceController;
import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoDialogListener;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.SyncNowTask;
import com.tormetra.android.pos.config.CheckInitData;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.SignageRequestHeaderProvider;
import com.tormetra.android.pos.helper.WicashUpdateHelper;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.model.CashdeskCreationResult;
import com.tormetra.android.pos.pojo.SelectBoothFragmentListItem;
import com.tormetra.android.pos.repository.BoothRepository;
import com.tormetra.android.pos.repository.CashbookRepository;
import com.tormetra.android.pos.repository.CashdeskRepository;
import com.tormetra.android.pos.repository.CashdesknumberstateRepository;
import com.tormetra.android.pos.repository.CustomerRepository;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.LocationRepository;
import com.tormetra.android.pos.repository.LocationStockRepository;
import com.tormetra.android.pos.repository.PersonMobileRepository;
import com.tormetra.android.pos.repository.PrincipalRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.SignatureRepository;
import com.tormetra.android.pos.repository.SigningKeysRepository;
import com.tormetra.android.pos.repository.TransferRepository;
import com.tormetra.android.pos.repository.VatRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.service.ProcessService;
import com.tormetra.android.pos.util.PrefUtils;
import com.tormetra.android.pos.util.WicashDatetimeUtils;
import com.tormetra.android.pos.view.fragments.CodeScannerFragment;
import com.tormetra.android.pos.view.fragments.SelectBoothFragment;
import com.tormetra.android.pos.view.helper.WorktimeViewHelper;
import com.tormetra.android.pos.wicloud.di.WicloudApiServiceFactory;
import com.tormetra.android.security.AndroidEnctyptionHelper;
import com.tormetra.android.session.WibaseMultiSessionController;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.signage.SignageActivity;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.android.synclog.app.SyncActivityDelegate;
import com.tormetra.android.synclog.pojo.DeviceRegistration;
import com.tormetra.android.view.OnSingleClickListener;
import com.tormetra.android.view.OnSingleDialogClickListener;
import com.tormetra.android.wiegen.connect.R;
import com.tormetra.base.BarcodeUtils;
import com.tormetra.base.WibaseSyncUtils;
import com.tormetra.base.poji.tse.ITSE;
import com.tormetra.base.pojo.Booth;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.Cashdesk;
import com.tormetra.base.pojo.Location;
import com.tormetra.base.pojo.PersonMobile;
import com.tormetra.base.pojo.Principal;
import com.tormetra.base.pojo.Publickey;
import com.tormetra.base.pojo.Signcreator;
import com.tormetra.base.pojo.Transfer;

import de.tormetra.mobile.wicloud.client.v2.models.cashdesk.RegisterCashdeskResponse;

import java.security.PublicKey;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import java9.util.concurrent.CompletionStage;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint(LoginBaseActivity.class)
public class POSLoginActivity extends Hilt_POSLoginActivity implements SelectBoothFragment.SelectBoothFragmentListener {

    /**
     * Tag used for every WiLog call in this activity.
     */
    private static final String LOGTAG = POSLoginActivity.class.getName();

    /**
     * Minimum gap of 3000 ms between login attempts. elapsedTimeTooShort compares with <=, so an
     * attempt exactly 3000 ms after the last one is still rejected.
     */
    private static final long MIN_INTERVAL_BETWEEN_LOGINS = 3 * 1000;

    private static final long UPDATE_SERVICE_INTERVAL = 3 * 60 * 60 * 1000;

    /**
     * Boolean intent extra read by isSyncNow; when it is true and the device is registered,
     * onCreate starts a SyncNowTask.
     */
    public static final String EXTRA_SYNC_NOW = "start_sync_now_task";

    public static final String EXTRA_SETUP_TSE = "start_tse_setup_task";

    /**
     * Created on first use by getSessionController.
     */
    private WibaseMultiSessionController sessionController;

    @Inject
    WorktimeViewHelper worktimeViewHelper;

    @Inject
    ProcessService processService;

    @Inject
    PrefUtils prefUtils;

    @Inject
    PrincipalRepository principalRepository;

    @Inject
    LocationRepository locationRepository;

    @Inject
    CashdesknumberstateRepository cashdesknumberstateRepository;

    @Inject
    LicenceRepository licenceRepository;

    @Inject
    SigningKeysRepository signingKeysRepository;

    @Inject
    BoothRepository boothRepository;

    @Inject
    CustomerRepository customerRepository;

    @Inject
    CashbookRepository cashbookRepository;

    @Inject
    PersonMobileRepository personMobileRepository;

    @Inject
    TransferRepository transferRepository;

    @Inject
    CashdeskRepository cashdeskRepository;

    @Inject
    VatRepository vatRepository;

    @Inject
    LocationStockRepository locationStockRepository;

    @Inject
    ProductorderRepository productorderRepository;

    @Inject
    WicloudApiServiceFactory wicloudApiServiceFactory;

    @Inject
    SignatureRepository signatureRepository;

    @Inject
    SettingsDao settingsDao;

    @Inject
    WicashPreferencesRepository preferencesRepository;

    /**
     * Created on first use by getOrCreateSyncActivityDelegate, so onCreate, the menu and the
     * lifecycle callbacks all share one instance.
     */
    private SyncActivityDelegate syncActivityDelegate;

    /**
     * Checked for null in onResume before checkUpdate is called.
     */
    private WicashUpdateHelper updateHelper;

    /**
     * Time in ms of the last login attempt. It starts at 0, so the first attempt always sees a
     * large gap.
     */
    private long lastLoginClickTime;

    /**
     * Built once by syncNow and reused on later calls; onPause dismisses it.
     */
    private ProgressDialog syncNowProgessDialog;

    /**
     * Created on first use when the TSE is pinged, and unbound and cleared in onDestroy.
     */
    private TSEServiceConnection tseServiceConnection;

    private ScheduledServiceController updateServiceController;

    /**
     * Lazy getter that builds the session controller from the activity's SQL helper on the first
     * call.
     */
    private WibaseMultiSessionController getSessionController() {
        if (sessionController == null) {
            sessionController = WibaseMultiSessionController.getInstance(getSqlHelper());
        }
        return sessionController;
    }

    /**
     * Lazy getter; the connection is built with the application context.
     */
    private TSEServiceConnection getTseServiceConnection() {
        if (tseServiceConnection == null) {
            tseServiceConnection = new TSEServiceConnection(getApplicationContext());
        }
        return tseServiceConnection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // auf Darkmode anpassen
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            // The theme is chosen before super.onCreate so that views inflated later pick up the
            // dark or light style.
            setTheme(R.style.AppTheme_Dark);
        } else {
            setTheme(R.style.AppTheme);
        }

        // Hilt injects the @Inject fields as part of super.onCreate, so prefUtils and the
        // repositories are only used after this call.
        super.onCreate(savedInstanceState);

        getOrCreateSyncActivityDelegate();

        prefUtils.setCustomerInfos();

        // A device without a DeviceRegistration row is not registered yet, so it neither syncs nor
        // repairs cashbooks.
        if (isRegistered()) {
            syncNow();
            correctOpenCashbooks();
        }

        // Copies the stored booth's price category into the preferences. When no booth matches the
        // id, for example id 0 before any selection, the price category already stored is left as
        // it is.
        long boothId = preferencesRepository.getBoothId();
        Booth booth = boothRepository.getBooth(boothId);
        if (booth != null) {
            preferencesRepository.setPricecategoryId(booth.getPricecategory_id());
        }
    }

    @Override
    protected void onDestroy() {
        // Only a connection that was created gets unbound. An unbind failure is logged, and the
        // field is cleared either way.
        if (tseServiceConnection != null) {
            try {
                unbindService(tseServiceConnection);
            } catch (Exception e) {
                WiLog.e(LOGTAG, "onDestroy: unbindService to tseServiceConnection failed", e, true);
            }
            tseServiceConnection = null;
        }
        super.onDestroy();
    }

    private void setUpToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

            // In practise mode the suffix is added to the current title, so the mode can be seen
            // on every toolbar.
            if (preferencesRepository.isPractisemode())
                getSupportActionBar().setTitle(getSupportActionBar().getTitle() + " (Übungsmodus)");
        }
    }

    /**
     * Repairs cashbooks that were left open for the stored cashdesk. Nothing happens while no
     * cashdesk id is stored (0 or less). Any exception is logged, so onCreate goes on.
     */
    private void correctOpenCashbooks() {

        long cashdeskId = preferencesRepository.getCashdeskId();

        if (cashdeskId > 0) {
            try {
                // The cut-off passed to the repository is the first millisecond of the current
                // day, taken from the UTC clock.
                long today = WicashDatetimeUtils.getFirstMillisecondOfDay(WicashDatetimeUtils.currentTimeMillisUTC());
                List<Cashbook> cashbooks = cashbookRepository.correctOpenCashbooks(cashdeskId, today);

                if (cashbooks != null && !cashbooks.isEmpty()) {
                    CashpointDataByLawManager dbm = CashpointDataByLawManager.getInstance(this);
                    // Each cashbook is saved on its own; a failing save is logged so the
                    // remaining ones are still saved.
                    for (Cashbook cashbook : cashbooks) {
                        try {
                            dbm.save(cashbook);
                        } catch (Exception e) {
                            WiLog.e(LOGTAG, "correctOpenCashbooks", e, true);
                        }
                    }

                    // Once the user confirms the dialog, resumeGUI runs, so the usual screen setup
                    // follows the repair notice.
                    Dialog.info(this, "Kassenbücher nicht geschlossen", "Es wurden Kassenbücher gefunden, die nicht ordnungsgemäß geschlossen wurden.", this::resumeGUI);
                }
            } catch (Exception e) {
                WiLog.e(LOGTAG, "correctNotClosedCashbooks", e, true);
            }
        }
    }

    private void syncNow(){
        // Syncs only when the launching intent asked for it through EXTRA_SYNC_NOW.
        if(isSyncNow()) {

            if (syncNowProgessDialog == null) {
                syncNowProgessDialog = new ProgressDialog(this);
                syncNowProgessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                syncNowProgessDialog.setTitle("Datenübertragung mit Server aktiv!");
                syncNowProgessDialog.setMessage("Bitte warten Sie mit weiteren Aktionen, bis die Datenübertragung abgeschlossen ist.");
                // The spinner cannot be cancelled and has no end value, so the user waits until
                // SyncNowTask is finished with it.
                syncNowProgessDialog.setCancelable(false);
                syncNowProgessDialog.setIndeterminate(true);
            }
            // The sync interval comes from the integer resource sync_interval and is passed to the
            // task together with the dialog.
            new SyncNowTask(syncNowProgessDialog, getResources().getInteger(R.integer.sync_interval), this).execute();
        }
    }

    private boolean isSyncNow() {
        return getIntent().getBooleanExtra(EXTRA_SYNC_NOW, false);
    }

    private boolean isRegistered() {
        // A stored DeviceRegistration is what marks this device as registered.
        DeviceRegistration deviceRegistration = SyncUtils.getDeviceRegistration(getSqlHelper());
        return deviceRegistration != null;
    }

    private SyncActivityDelegate getOrCreateSyncActivityDelegate() {
        if (syncActivityDelegate == null) {
            syncActivityDelegate = new SyncActivityDelegate(this);
        }
        return syncActivityDelegate;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pos_login, menu);

        // The sync-state icon is chosen from the current sync state each time the menu is built.
        int syncstateIconResourceId = WibaseSyncUtils.getStateIconResourceId(this);
        getOrCreateSyncActivityDelegate().onCreateOptionsMenu(menu, R.id.action_syncstate_open, syncstateIconResourceId);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getOrCreateSyncActivityDelegate().onPause(this);

        // The dialog exists only after syncNow has run, so it is checked for null before it is
        // dismissed on pause.
        if(syncNowProgessDialog != null){
            syncNowProgessDialog.dismiss();
        }
    }

    /**
     * Activity-spezifische Oberfläche, auf die setContentView angewandt werden soll.
     */
    protected void setLayout(){
        // The layout has to be set before any findViewById call below.
        setContentView(R.layout.activity_pos_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setUpToolbar(toolbar);

        Button posLoginButton = findViewById(R.id.posLoginButton);

        // In practise mode the login button text gets the same suffix as the toolbar title.
        if( preferencesRepository.isPractisemode() ){
            posLoginButton.setText(posLoginButton.getText() + " (Übungsmodus)");
        }

        posLoginButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The password-feature flag is read at click time, so a change in the settings
                // takes effect without rebuilding the screen.
                onBeforeLogin(v, POSLoginActivity.this.settingsDao.isSetPasswordFeatureActive());
            }
        });

        Button secondScreenButton = findViewById(R.id.toSecondScreenButton);
        // The second-screen button is shown only when the signage module is licensed; otherwise it
        // is hidden and gets no listener.
        if( !licenceRepository.isModuleLicensed("wicash_signage")){
            secondScreenButton.setVisibility(View.GONE);
        }else{
            secondScreenButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    POSLoginActivity.this.onStartSecondScreen(v);
                }
            });
        }

        MaterialButton codeScanButton = findViewById(R.id.posCodeScanButton);

        codeScanButton.setOnClickListener(v -> {
            CodeScannerFragment codeScannerFragment = new CodeScannerFragment();

            // A scanned barcode leads to a login only when canProceedWithLogin allows it; a
            // rejected scan is dropped.
            codeScannerFragment.setListener(barcode -> {
                if (canProceedWithLogin()) {
                    handleLogin(barcode);
                }
            });

            showCameraFragment(codeScannerFragment);
        });
    }

    /**
     * Prüft, ob der Benutzer einen neuen Anmeldeversuch starten darf.
     * Prüft das Zeitintervall seit dem letzten Versuch und ob ein entsprechender Signaturschlüssel vorhanden ist.
     *
     * @return true, wenn der Anmeldeversuch fortgesetzt werden darf.
     */
    private boolean canProceedWithLogin() {
        // Both checks run before either result is used, so each failing check shows its own error
        // dialog and both can appear at once. elapsedTimeTooShort also records this attempt's
        // time, and ensureKeySet may create a new key pair.
        boolean isTooShort = elapsedTimeTooShort();
        boolean hasKey = ensureKeySet();

        if (isTooShort) {
            showErrorDialog(getString(R.string.error_login_too_fast));
        }

        if (!hasKey) {
            showErrorDialog(getString(R.string.error_key_not_set));
        }

        return !isTooShort && hasKey;
    }

    /**
     * Versucht den Benutzer anhand des Barcode-Inhalts anzumelden.
     * Fragt bei fehlender Standort-Auswahl zuerst den Standort ab.
     *
     * @param barcodeContent der gescannte String, der die Benutzer-ID enthalten sollte.
     */
    private void handleLogin(String barcodeContent) {

        // Booth id 0 means no booth has been selected yet, so the booth dialog opens and this scan
        // is dropped.
        long boothId = preferencesRepository.getBoothId();
        if (boothId == 0) {
            handeSelectBoothDialog();
        } else {
            // The person id is taken from the barcode content. An unknown person and a null
            // session context each show their own error instead of logging in.
            Long personId = BarcodeUtils.getPersonId(barcodeContent);
            PersonMobile person = personMobileRepository.getPersonById(personId);

            if (person == null) {
                showErrorDialog(getString(R.string.error_person_not_found));
            } else {
                SessionContext context = getSessionController().createContext(person.getId());
                if (context != null) {
                    onLoginSuccess(context);
                } else {
                    showErrorDialog(getString(R.string.error_login_no_session));
                }
            }
        }
    }

    /**
     * Zeigt einen Dialog mit einer allgemeinen Fehlermeldung an.
     *
     * @param infoMsg weiterführende Information zum Fehler.
     */
    private void showErrorDialog(String infoMsg) {
        Dialog.info(this, getString(R.string.error_title), infoMsg);
    }

    /**
     * Zeigt das Kamera-Fragment an, um Barcodes zu scannen.
     */
    private void showCameraFragment(CodeScannerFragment fragment) {
        fragment.show(getSupportFragmentManager(), "CAMERA_FRAGMENT");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The sync-state item opens the sync status dialog, and the settings item opens
        // SettingActivity; any other item goes to the base class.
        if (id == R.id.action_syncstate_open) {
            WibaseSyncUtils.showStateDialog(this);
            return true;

        } else if (id == R.id.action_settings) {
            startActivity(new Intent(POSLoginActivity.this, SettingActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBeforeLogin(View v, boolean passwordFeatureActive) {
        // The licence check comes first; without an active base licence the login stops at the
        // info dialog.
        if(!licenceRepository.isBaseLicenseActive()){
            showNoLicenseInfoDialog();
            return;
        }

        // Because of &&, ensureKeySet runs only when the gap is long enough, and a too-fast click
        // shows no dialog here. Every click still moves lastLoginClickTime: with clicks at 0, 2000
        // and 4000 ms, the second is rejected (2000 <= 3000) and so is the third, since it is
        // measured from 2000.
        if (!elapsedTimeTooShort() && ensureKeySet()) {
            long bootId = preferencesRepository.getBoothId();
            if(bootId==0){
                handeSelectBoothDialog();
            } else if( worktimeViewHelper.checkLogin(this, bootId) ){
                super.onBeforeLogin(v, passwordFeatureActive);
            }
        }
    }

    /**
     * Shows the customer tag and the Wicloud device id with the licence message, so the device can
     * be named when the licence is activated.
     */
    private void showNoLicenseInfoDialog() {
        String friendlyDeviceName = preferencesRepository.getWicloud2DeviceID();
        Dialog.info(this, "Keine aktive Lizenz",
                        "Die Wicash-Basislizenz ist derzeit nicht aktiv." +
                        " Bitte aktivieren Sie die Lizenz und versuchen Sie es erneut." +
                        "\nKundenkennung: " + preferencesRepository.getCustomerTag()+
                        "\nWicloud-Geräte-Id: " + friendlyDeviceName)
                .show();
    }

    /**
     * Checks the gap since the last attempt and stores the current time as the new last attempt,
     * whatever the result.
     */
    private boolean elapsedTimeTooShort(){
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastLoginClickTime;
        lastLoginClickTime = now;
        if(elapsedTime <= MIN_INTERVAL_BETWEEN_LOGINS){
            WiLog.d(LOGTAG, "elapsedTime ("+elapsedTime+") <= MIN_INTERVAL_BETWEEN_LOGINS ("+MIN_INTERVAL_BETWEEN_LOGINS+")");
            return true;
        }
        return false;
    }

    public void onStartSecondScreen(View v) {
        // The request header provider is set on SignageActivity before the activity is started.
        SignageActivity.setRequestHeaderProvider(new SignageRequestHeaderProvider());
        Intent intent = new Intent(POSLoginActivity.this, SignageActivity.class);
        startActivity(intent);
    }

    /**
     * Replaces a lost signing key pair. Work is done only when the device is registered, a
     * signcreator id above 0 is stored and no key set is present; in every other case the result
     * is true. On any error the message is logged, reported as an exception and shown in a dialog,
     * and false is returned.
     */
    private boolean ensureKeySet() {
        WiSQLiteOpenHelper sqlHelper = getSqlHelper();
        DeviceRegistration deviceRegistration = SyncUtils.getDeviceRegistration(sqlHelper);
        long signcreatorId = preferencesRepository.getSigncreatorId();

        /*
            Registriertes Gerät mit Signcreator, aber ohne Schlüsselpaar:
                neues Schlüsselpaar erzeugen und den bisherigen Publickey ablösen.
         */
        if(deviceRegistration != null && signcreatorId > 0){
            if (!AndroidEnctyptionHelper.hasKeyset()) {
                WiLog.w(LOGTAG, "Kein Schlüsselpaar zur Signierung der Daten vorhanden! Erzeuge neue...");
                String errorMessage = null;

                /*
                    Prüfe freie idPool-IDs
                 */
                if(SyncUtils.getFreeIdsCount(sqlHelper) <= 0){
                    errorMessage = "Keine freie ID.";

                } else {
                    // The current public key has to be found, because its validity must be closed
                    // once the new key exists.
                    Publickey currentPublickey = signingKeysRepository.getPublickey(signcreatorId, null);

                    if(currentPublickey == null){
                        errorMessage = "Derzeitiger Publickey wurde nicht gefunden.";

                    } else {
                        // New keys are generated before the database record is written. If
                        // createPublickey returns null, the new key pair is dropped again and the
                        // old public key is not invalidated.
                        AndroidEnctyptionHelper.createNewKeys(this);
                        PublicKey newPublicKey = AndroidEnctyptionHelper.getPublicKey();

                        if (newPublicKey != null) {
                            Publickey newPublickey = createPublickey(signcreatorId, newPublicKey);
                            if (newPublickey != null) {
                                // The old key's validity ends 1 ms before the new key's start, so
                                // the two periods do not overlap; with validfrom 5000 the old key
                                // ends at 4999.
                                signingKeysRepository.invalidatePublickey(currentPublickey, newPublickey.getValidfrom() - 1);

                            } else {
                                // Deleting the new keys makes hasKeyset false again, so the next
                                // call tries the whole replacement once more.
                                AndroidEnctyptionHelper.deleteKeys();
                                errorMessage = "Neuer Publickey konnte nicht erstellt werden.";
                            }

                        } else {
                            errorMessage = "Neues Schlüsselpaar konnte nicht erstellt werden.";
                        }
                    }
                }

                /*
                    Fehler in Logger eintragen
                 */
                if(errorMessage != null){
                    String logMessage = "ensureKeySet:  " + errorMessage;
                    WiLog.e(LOGTAG, logMessage);
                    WiLog.e(new RuntimeException(logMessage));

                    Dialog.info(this, "Kasse nicht nutzbar", "Die Kasse kann derzeit nicht verwendet werden, da" +
                            " kein gültiges Schlüsselpaar zur Signierung der Daten vorhanden ist. Fehlerdetails: " +
                            errorMessage);

                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onLoginSuccess(SessionContext context) {
        // The process service is told about the login before any stock handling, with the
        // session's user id.
        processService.onLoginSuccess(this, context.getUserid() );

        long locationId = preferencesRepository.getLocationId();
        Booth booth = boothRepository.getBoothByLocationId(locationId);
        Transfer dailyclosing = transferRepository.getLastDailyclosing(locationId);
        // A daily closing that started today means stock was already recorded today. In every
        // branch super.onLoginSuccess runs only after the stock decision, and in the dialog
        // branches only after the user answers.
        if(dailyclosing != null && WicashDatetimeUtils.isFromToday(dailyclosing.getStart())){
            // For a stock-keeping booth the recorded stock is always kept; the user is only
            // informed.
            if(booth.isStock()){
                Dialog.info(this, "Bestandsübernahme", "Es gab heute bereits einen Tagesabschluss. Der dort"
                    + " erfasste Bestand wird übernommen.", () -> {
                        locationStockRepository.initCurrentStockHash();
                        POSLoginActivity.super.onLoginSuccess(context);
                    });
            }else{
                // For other booths the user chooses: yes keeps today's stock by rebuilding the
                // current stock hash, and no clears the complete stock.
                Dialog.yesNo(this, "Bestandsübernahme", "Es gab heute bereits einen Tagesabschluss. Soll mit diesem Bestand weiter gearbeitet werden", new YesNoDialogListener() {
                    @Override
                    public void onYes() {
                        locationStockRepository.initCurrentStockHash();
                        POSLoginActivity.super.onLoginSuccess(context);
                    }

                    @Override
                    public void onNo() {
                        locationStockRepository.clearCompleteStock();
                        POSLoginActivity.super.onLoginSuccess(context);
                    }
                });
            }

        }else{
            // Without a daily closing today, the stock is cleared with the booth's stock flag and
            // the start of today as arguments, and login continues at once.
            locationStockRepository.clearStock(booth.isStock(), WicashDatetimeUtils.firstMsOfToday());
            super.onLoginSuccess(context);
        }

    }

    /**
     * Reuses a booth dialog that is already showing, found by its tag, and only refreshes its
     * list, so repeated calls never stack a second dialog.
     */
    private void handeSelectBoothDialog(){
        FragmentManager fm = getSupportFragmentManager();
        SelectBoothFragment dialog = (SelectBoothFragment) getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG);
        if(dialog==null){
            dialog = new SelectBoothFragment();
            dialog.show(fm, SelectBoothFragment.FRAGTAG);
        }else{
            dialog.refreshAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getOrCreateSyncActivityDelegate().onResume(this);
        // The update check runs on every resume, but only when an update helper is set.
        if(updateHelper!=null){
            updateHelper.checkUpdate(this);
        }

    }

    /**
     * Fills in the booth and cashdesk labels, pings the TSE when one is used, and hands over to
     * the base resumeGUI. Without a selected booth (id 0) the booth dialog opens instead and
     * nothing else happens.
     */
    private void proceedResumeGUI(){
        long bootId = preferencesRepository.getBoothId();
        if(bootId==0){
            handeSelectBoothDialog();
        }else{
            Booth booth = boothRepository.getBooth(bootId);
            if(booth!=null){
                TextView boothTextView = findViewById(R.id.boothtext);
                String boothTextContent = String.format("Standort: %s", booth.getName());
                boothTextView.setText(boothTextContent);
            }
            long cashdeskId = preferencesRepository.getCashdeskId();
            Cashdesk cashdesk = cashdeskRepository.getById(cashdeskId);
            if(cashdesk!=null){
                TextView numberTextView = findViewById(R.id.cashdesknumber);
                String numberContent = String.format("Kassennummer: %d", cashdesk.getCashdesknumber());
                numberTextView.setText(numberContent);
            }
            if(preferencesRepository.isTSEUsed()) {
                try {
                    // The ping chain runs asynchronously and super.resumeGUI below does not wait
                    // for it. exceptionallyAsync turns a failed ping into null, so the last step
                    // still tries to send the TSS data after both success and failure; its own
                    // errors are logged.
                    getTseServiceConnection().ping()
                            .thenApplyAsync(tse -> {
                                WiLog.d(LOGTAG, "sendActiveExternalTSSData: tse ping success");
                                return tse;
                            })
                            .exceptionallyAsync(exception -> {
                                WiLog.e(LOGTAG, "sendActiveExternalTSSData", exception, true);
                                return null;
                            })
                            .thenApplyAsync(tse -> {
                                WiLog.d(LOGTAG, "sendActiveExternalTSSData: try sending data");
                                try {
                                    cashdeskRepository.sendActiveExternalTSSData(true);
                                } catch (Exception e) {
                                    WiLog.e(LOGTAG, "sendActiveExternalTSSData", e, true);
                                }
                                return null;
                            });
                } catch(Exception e) {
                    WiLog.e(LOGTAG, "sendActiveExternalTSSData", e, true);
                }
            }
            super.resumeGUI();
        }
    }

    private void handleCashdeskReport() {
        // Reports the cashdesk only for German customers whose cashdesk is not yet confirmed;
        // every other case goes straight to proceedResumeGUI.
        Cashdesk cashdesk = cashdeskRepository.getById(preferencesRepository.getCashdeskId());
        if (!isGermanCustomer()) {
            proceedResumeGUI();
        } else if (isCashdeskRegistrationComplete(cashdesk)) {
            proceedResumeGUI();
        } else {
            reportCashdeskForSubmission();
        }
    }

    private boolean isCashdeskRegistrationComplete(Cashdesk cashdesk) {
        // A missing cashdesk counts as not complete; only a report state of exactly 1 counts as
        // complete.
        return cashdesk != null && cashdesk.getReportToWicloudState() == 1;
    }

    private boolean isGermanCustomer() {
        String customerLocale = preferencesRepository.getCustomerLocale();
        // Locale.GERMANY.getCountry() is "DE", so only a stored customer locale of exactly "DE"
        // matches; null never does.
        return customerLocale != null && customerLocale.equals(Locale.GERMANY.getCountry());
    }

    @Override
    public void resumeGUI(){
        // The key pair is checked before any screen setup. If it fails, ensureKeySet has already
        // shown its dialog and the screen stays as it is.
        if (ensureKeySet()) {
            handleCashdeskReport();
        }
    }

    @Override
    public void onDialogPositivClick(DialogFragment dialogFragment) {
        // The dialog can be null, for example when the fragment has no dialog attached; then the
        // click is ignored.
        android.app.Dialog dialog = dialogFragment.getDialog();
        if (dialog != null) {

            // The chosen item comes from the dialog's spinner, and its id is used to look up the
            // booth's location and principal.
            SelectBoothFragmentListItem selection = (SelectBoothFragmentListItem) ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItem();
            if(selection!=null){
                Location location = locationRepository.getLocationByBoothId(selection.getId());
                Principal principal = principalRepository.getPrincipalByBoothId(selection.getId());
                boolean success = preferencesRepository.updateSelectedBooth(selection.getBooth(), location, principal, this);
                // The dialog is dismissed only when the preferences update succeeds, so after a
                // failure the user can choose again.
                if(success){
                    dialogFragment.dismiss();
                }
            }
        }
    }

    @Override
    public List<SelectBoothFragmentListItem> getDataset() {
        // Only active booths are offered, each mapped to a list item.
        List<Booth> booths = boothRepository.getActiveBoothAsList();
        return booths.stream().map(this::mapToBoothListItem).collect(Collectors.toList());
    }

    private SelectBoothFragmentListItem mapToBoothListItem(Booth booth) {
        // A booth is flagged when its principal id equals the licence principal stored in the
        // preferences.
        boolean isLicencePrincipalBooth = booth.getPrincipal_id().longValue() == preferencesRepository.getLicencePrincipal();
        return new SelectBoothFragmentListItem(booth.getId(), booth.getName(), booth, isLicencePrincipalBooth);
    }

    public boolean synctypeNeedData(String synctype) {
        // A sync type needs data unless CheckInitData lists it as excluded.
        return !CheckInitData.isExcluded(synctype);
    }

    @Override
    public void retryLoadingLicenseAndInitSync() {
        // The licence is fetched again before the base class retries, so the retry works with
        // fresh licence data.
        licenceRepository.fetchLicense();
        super.retryLoadingLicenseAndInitSync();
    }

    /**
     * Runs after the first sync. Without a device registration the setup stops with a toast.
     * Otherwise the key set is created, then the cashdesk record, and success leads to resumeGUI;
     * any exception on the way is logged and shown as the same toast.
     */
    protected void onInitSyncDone() {
        WiLog.d(LOGTAG, "onInitSyncDone()");
        DeviceRegistration deviceRegistration = SyncUtils.getDeviceRegistration(getSqlHelper());
        if (deviceRegistration == null) {
            Toast.makeText(this, "Die Kasse konnte nicht eingerichtet werden.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            initKeySet(deviceRegistration);

            CashdeskCreationResult initCashDeskResult = cashdeskRepository.initCashDesk(deviceRegistration);
            if (initCashDeskResult.isSuccess()) {
                onInitCashdeskDone();
            } else {
                // An unsuccessful cashdesk result is shown with a message for its error code, and
                // the activity closes when that dialog is dismissed.
                showCashdeskInitializationError(initCashDeskResult);
            }

        } catch (Exception e) {
            WiLog.e(e);
            Toast.makeText(this, "Die Kasse konnte nicht eingerichtet werden.", Toast.LENGTH_LONG).show();
        }
    }

    private void initKeySet(DeviceRegistration deviceRegistration){
        WiLog.d(LOGTAG, "Prüfe Keyset...");
        // Only when no key set exists: a new signcreator is created for the device and stored in
        // the preferences, then a new key pair is made. If its public key record cannot be
        // created, the keys are deleted so a later check finds no key set.
        if (!AndroidEnctyptionHelper.hasKeyset()) {
            Signcreator signcreator = initSigncreator(deviceRegistration.getDevice_id());
            AndroidEnctyptionHelper.createNewKeys(this);
            PublicKey publicKey = AndroidEnctyptionHelper.getPublicKey();
            if (createPublickey(signcreator.getId(), publicKey) == null) {
                AndroidEnctyptionHelper.deleteKeys();
            }
        }
    }

    private Signcreator initSigncreator(long deviceId){
        // The signcreator is created for the device id, with the same id as text for its second
        // argument, and its id is stored so ensureKeySet can find it later.
        Signcreator signcreator = signingKeysRepository.createSigncreator(deviceId, String.valueOf(deviceId));
        preferencesRepository.setSigncreatorId(signcreator.getId());
        return signcreator;
    }

    private Publickey createPublickey(long signcreatorid, PublicKey publicKey){
        return signingKeysRepository.createPublickey(signcreatorid, publicKey);
    }

    private void showCashdeskInitializationError(CashdeskCreationResult initCashDeskResult) {
        // Every error message ends with the customer tag, and closing the dialog finishes the
        // activity.
        String customerTag = preferencesRepository.getCustomerTag();
        String dialogTitle = getString(R.string.cashdesk_init_error_title);
        String dialogMessage;
        switch (initCashDeskResult.getErrorCode()) {
            case "VALIDATION_FAILED":
                dialogMessage = getString(R.string.cashdesk_init_error_validation);
                break;
            case "INVALID_DEVICE":
                dialogMessage = getString(R.string.cashdesk_init_error_invalid_device);
                break;
            case "SERIALNUMBER_BUILD_FAILED":
                dialogMessage = getString(R.string.cashdesk_init_error_serialnumber);
                break;
            case "INVALID_STATE_ID":
                dialogMessage = getString(R.string.cashdesk_init_error_invalid_state_id);
                break;
            case "STATE_CREATION_FAILED":
                dialogMessage = getString(R.string.cashdesk_init_error_state_creation);
                break;
            // Error codes not listed above get the generic unknown-error text.
            default:
                dialogMessage = getString(R.string.cashdesk_init_error_unknown);
        }

        Dialog.info(this, dialogTitle, dialogMessage + " " + "Ihre Kundenkennung lautet: " + customerTag, () -> finish());
    }

    private void onInitCashdeskDone() {
        // A finished cashdesk setup continues through resumeGUI, so the key pair is checked again
        // before the screen is built.
        resumeGUI();
    }

    private void reportCashdeskForSubmission() {
        try {
            // The callback may run off the UI thread, so the error dialog is posted with
            // runOnUiThread. When there is no Wicloud error, the login screen is set up, posted
            // the same way.
            cashdeskRepository.reportCashdeskForSubmission().thenCompose(response -> {
                if (response.getWicloudError() != null) {
                    runOnUiThread(() -> {
                        Dialog.info(this, "Fehler bei Kassenanmeldung.", response.getWicloudError().getErrMsg()).show();
                    });
                } else {
                    runOnUiThread(this::proceedResumeGUI);
                }
                return null;
            });
        } catch (Exception e) {
            // Only exceptions thrown while the request is being started reach this block. The
            // dialog cannot be cancelled, gives the customer tag, and its one button opens the
            // settings.
            String customerTag = preferencesRepository.getCustomerTag();
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Fehlerhafte Kassenseriennummer");
                builder.setMessage("Es ist ein Fehler aufgetreten. " + getString(R.string.cashdesk_serialnumber_error) + ". Ihre Kundenkennung lautet: " + customerTag + ". Im Zweifel Support kontaktieren.");
                builder.setCancelable(false);

                builder.setNeutralButton("Einstellungen öffnen", new OnSingleDialogClickListener() {
                    @Override
                    public void onSingleDialogClick(DialogInterface dialogInterface, int i) {
                        Intent settingsIntent = new Intent(POSLoginActivity.this, SettingActivity.class);
                        startActivity(settingsIntent);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }
    }
}
