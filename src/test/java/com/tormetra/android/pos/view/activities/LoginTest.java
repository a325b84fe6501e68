/*
 * Robolectric tests that drive the cashpoint login flow against a local sync server: the
 * permission gate, first-start device set-up and booth choice, cashdesk and signing-key checks,
 * open cashbooks, password and camera-code login, and a sync upload. Before each test, setUp
 * clears the two process-wide singletons, starts a fresh seeded SyncServer and points the sync URL
 * preference at it, and tearDown stops that server. The helpers start, setUpDevice, login and tap
 * compose into longer scenarios. Because background work posts to the main looper, await and
 * dialog idle that looper before a test reads any view or dialog.
 */
package com.tormetra.android.pos.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.repository.CashdeskRepository;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.SigningKeysRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.service.ProcessService;
import com.tormetra.android.pos.util.WicashDatetimeUtils;
import com.tormetra.android.pos.view.fragments.CodeScannerFragment;
import com.tormetra.android.pos.view.fragments.SelectBoothFragment;
import com.tormetra.android.security.AndroidEnctyptionHelper;
import com.tormetra.android.session.WibaseMultiSessionController;
import com.tormetra.android.session.pojo.SessionContext;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.android.wiegen.connect.R;
import com.tormetra.base.WibaseDatabaseController;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.PersonMobile;
import com.tormetra.base.pojo.Publickey;

import org.junit.After;
import org.junit.Before;
import com.tormetra.base.WibaseSyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.PublicKey;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;
import de.tormetra.mobile.wicloud.client.v2.models.cashdesk.RegisterCashdeskResponse;
import java9.util.concurrent.CompletableFuture;
import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Recreated in every setUp so that rows one test adds or removes never reach another test;
     * tests read and change its rows map directly.
     */
    private SyncServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // process-wide singletons: each test gets them over its own database
        for (Class<?> c : new Class<?>[]{WibaseMultiSessionController.class, WibaseDatabaseController.class}) {
            set(c, null, "INSTANCE", null);
        }
        // Every test starts from the same seeded data, so counts and ids such as device 2 or three
        // PersonMobile rows hold in each test.
        server = new SyncServer(SyncServer.SEED);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The URL carries the port that start returns. commit writes synchronously, so the
        // activity built later in the test already reads this URL.
        prefs.edit().putString(SyncUtils.PREF_SYNC_URL, "http://127.0.0.1:" + server.start(0)).commit();
    }

    @After
    public void tearDown() {
        // Stops the server so that no test leaves it running for the next one.
        server.stop();
    }

    /**
     * Writes a possibly private field by reflection; target is null for static fields such as
     * INSTANCE and the activity for instance fields.
     */
    private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, which is about 10 s in total. Each pass idles the
     * main looper so callbacks posted from worker threads run. It fails with an assertion if the
     * condition is still false after the last pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so that a dialog whose show() is still queued on the main looper is the one
     * returned. The result is null while no dialog has been shown yet.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /**
     * Reads the current text of a TextView on the activity's layout, such as the booth or cashdesk
     * number label.
     */
    private static String text(POSLoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setup() runs create, start and resume, so the activity's start-up checks begin at once.
     * syncNow is passed as EXTRA_SYNC_NOW.
     */
    private ActivityController<POSLoginActivity> start(boolean syncNow) {
        return Robolectric.buildActivity(POSLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), POSLoginActivity.class).putExtra(POSLoginActivity.EXTRA_SYNC_NOW, syncNow)).setup();
    }

    /** A new device's first start: set-up, then the booth dialog; the booth at the position is chosen. */
    private ActivityController<POSLoginActivity> setUpDevice(int booth) throws Exception {
        // Without a sync-now flag, the first start on an empty database runs the device set-up
        // against the server; the booth dialog appearing marks its end.
        ActivityController<POSLoginActivity> c = start(false);
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG) != null);
        SelectBoothFragment f = (SelectBoothFragment) c.get().getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG);
        ((Spinner) f.getDialog().findViewById(R.id.spinner)).setSelection(booth);
        ((AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The controller is returned so that callers can pause and resume the activity, which
        // reruns its start-up checks.
        return c;
    }

    /** Answers the gate's last permission request as the system's permission dialog does. */
    public static void answer(RequestPermissionActivity gate, boolean grantAll) {
        // Takes, and so consumes, the permission-request intent the gate started; a second call
        // needs a new request from the gate.
        Intent request = shadowOf(gate).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // PERMISSION_GRANTED is 0, so every entry left at its default counts as granted.
        int[] results = new int[permissions.length];
        if (grantAll) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            // Only the second requested permission is denied, so the gate must have asked for at
            // least two permissions or this index is out of range.
            results[1] = PackageManager.PERMISSION_DENIED;
        }
        // Returns the result in the same extras the system uses, so the gate's result handling
        // reads the names and grant codes as on a device.
        shadowOf(gate).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void startGateAsksUntilAllAreGrantedThenOpensLogin() {
        RequestPermissionActivity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        // With a rationale to show, the denial counts as one that can be asked again, unlike the
        // test below, which sets none.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true); // denied once, not for good
        answer(gate, false);
        // peek leaves the intent in the started list, and the later answer(gate, true) consumes it
        // as the next request.
        Intent again = shadowOf(gate).peekNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", again.getAction());
        assertFalse(gate.isFinishing());

        answer(gate, true);
        // Once all permissions are granted, the gate opens the login with both sync-now and TSE
        // set-up requested and then finishes.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(POSLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(POSLoginActivity.EXTRA_SYNC_NOW, false));
        assertTrue(next.getBooleanExtra(POSLoginActivity.EXTRA_SETUP_TSE, false));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void permissionDeniedForGoodIsNotAskedAgainAndTheLoginOpens() {
        RequestPermissionActivity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        // No rationale is set here, so the denial counts as final and the gate goes on to the
        // login instead of asking again.
        answer(gate, false);
        assertEquals(POSLoginActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDeviceIsSetUpAndChoosesItsBooth() throws Exception {
        // Position 1 in the booth spinner; the assertions below expect booth id 2 for it.
        POSLoginActivity a = setUpDevice(1).get();
        WiSQLiteOpenHelper db = a.getSqlHelper();
        // Device id, PersonMobile rows and booth come from the server's seed data.
        assertEquals(2, SyncUtils.getDeviceRegistration(db).getDevice_id());
        assertEquals(3, db.select(PersonMobile.class).size());
        assertTrue(db.select(Cashbook.class).isEmpty()); // made by devices: not downloaded
        assertTrue(AndroidEnctyptionHelper.hasKeyset());
        Map<String, Object> signcreator = db.selectRows("Signcreator").get(0);
        // The Signcreator row created during set-up has the id saved in the preferences, and its
        // public key row points at it.
        assertEquals(prefs.getLong(WicashPreferencesRepository.PREF_SIGNCREATOR_ID, 0), signcreator.get("id"));
        Map<String, Object> key = db.selectRows("Publickey").get(0);
        assertEquals(signcreator.get("id"), key.get("signcreator_id"));
        // The stored key is the keystore public key's encoded bytes in Base64 without line breaks,
        // so both sides are compared as strings.
        assertEquals(Base64.encodeToString(AndroidEnctyptionHelper.getPublicKey().getEncoded(), Base64.NO_WRAP), key.get("publickey"));
        assertEquals(2L, prefs.getLong(WicashPreferencesRepository.PREF_BOOTH_ID, 0));
        assertEquals("Standort: Marktstand", text(a, R.id.boothtext));
        assertEquals("Kassennummer: 2", text(a, R.id.cashdesknumber));
    }

    @Test
    public void failedSetUpIsOfferedAgainAndThenSucceeds() throws Exception {
        String url = prefs.getString(SyncUtils.PREF_SYNC_URL, null);
        // Points sync at port 1 instead of the test server, so the first set-up attempt fails and
        // the retry dialog appears.
        prefs.edit().putString(SyncUtils.PREF_SYNC_URL, "http://127.0.0.1:1").commit();
        ActivityController<POSLoginActivity> c = start(false);
        await(() -> dialog() != null && message().contains("nicht beim Server angemeldet"));
        // The working URL is restored before the positive button is clicked, so the retry reaches
        // the server and the booth dialog follows.
        prefs.edit().putString(SyncUtils.PREF_SYNC_URL, url).commit();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG) != null);
    }

    @Test
    public void cashdeskErrorCodeShowsItsText() throws Exception {
        server.rows.get("Setting").remove(2L); // no customer tag: no serial number
        POSLoginActivity a = start(false).get();
        // Skips the progress dialog shown while the cashdesk is set up and waits for the dialog
        // that replaces it.
        await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(a.getString(com.tormetra.android.pos.R.string.cashdesk_init_error_title), shadowOf(dialog()).getTitle());
        assertTrue(message().startsWith(a.getString(com.tormetra.android.pos.R.string.cashdesk_init_error_serialnumber)));
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the cashdesk error dialog is expected to finish the activity, so no login can
        // follow such an error.
        assertTrue(a.isFinishing());
    }

    @Test
    public void germanCustomersCashdeskIsReported() throws Exception {
        // A customer_locale setting of DE makes the start-up check whether the device is
        // registered in the cloud, which fails first because no device id is stored yet.
        server.rows.get("Setting").put(3L, "{\"id\":3,\"name\":\"customer_locale\",\"value\":\"DE\"}");
        ActivityController<POSLoginActivity> c = start(false);
        await(() -> ShadowDialog.getLatestDialog() != null && "Fehler bei Kassenanmeldung.".equals(shadowOf(dialog()).getTitle()));
        assertEquals("Das Gerät ist nicht bei der wicloud registriert", message());
        Field wicloud = CashdeskRepository.class.getDeclaredField("wicloud");
        wicloud.setAccessible(true);
        // The repository's private cloud client is reached by reflection to register a device; its
        // id is then stored in the preferences the check reads.
        String device = ((WicloudClientV2) wicloud.get(c.get().cashdeskRepository)).registerDevice("K4711", "Kasse 2").getId();
        prefs.edit().putString(WicashPreferencesRepository.PREF_WICLOUD2_DEVICE_ID, device).commit();
        // Pause and resume rerun the start-up checks; with the device id present, set-up goes on
        // to the booth dialog, and the cashdesk's report state is expected to be 1.
        c.pause().resume();
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG) != null);
        assertEquals(1, c.get().cashdeskRepository.getById(prefs.getLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 0)).getReportToWicloudState());
    }

    @Test
    public void lostKeyPairWithoutFreeIdIsReported() throws Exception {
        ActivityController<POSLoginActivity> c = setUpDevice(0);
        // Moving nextid past idpoolend leaves the pool with no free id. Deleting signing.key then
        // forces a new key pair on resume, which cannot get a new row id.
        c.get().getSqlHelper().getWritableDatabase().execSQL("update DeviceRegistration set nextid = idpoolend + 1");
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "signing.key").delete());
        c.pause().resume();
        assertTrue(message().endsWith("Fehlerdetails: Keine freie ID."));
    }

    @Test
    public void newKeyPairWhosePublicKeyIsNotStoredIsDropped() throws Exception {
        ActivityController<POSLoginActivity> c = setUpDevice(0);
        // createPublickey is made to return null, which stands for a failed insert of the new
        // public key. The test expects the new keyset to be removed again.
        c.get().signingKeysRepository = new SigningKeysRepository(c.get().getSqlHelper()) {
            @Override
            public Publickey createPublickey(long signcreatorId, PublicKey publicKey) {
                return null;
            }
        };
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "signing.key").delete());
        c.pause().resume();
        assertTrue(message().endsWith("Fehlerdetails: Neuer Publickey konnte nicht erstellt werden."));
        assertFalse(AndroidEnctyptionHelper.hasKeyset());
    }

    @Test
    public void cashdeskReportAnsweredOnAWorkerThreadWritesTheScreenOnTheMainThread() throws Exception {
        ActivityController<POSLoginActivity> c = setUpDevice(1);
        Field wicloud = CashdeskRepository.class.getDeclaredField("wicloud");
        wicloud.setAccessible(true);
        WicloudClientV2 cloud = (WicloudClientV2) wicloud.get(c.get().cashdeskRepository);
        prefs.edit().putString(WicashPreferencesRepository.PREF_CUSTOMER_LOCALE, "DE")
                .putString(WicashPreferencesRepository.PREF_WICLOUD2_DEVICE_ID, cloud.registerDevice("K4711", "Kasse 2").getId()).commit();
        // The answer to the cashdesk report completes through thenApplyAsync, so it arrives on a
        // pool thread. The watcher below records the thread that changes the cashdesk number
        // label.
        c.get().cashdeskRepository = new CashdeskRepository(c.get().getSqlHelper(), new WicashPreferencesRepository(c.get()), cloud) {
            @Override
            public CompletableFuture<RegisterCashdeskResponse> reportCashdeskForSubmission() {
                return super.reportCashdeskForSubmission().thenApplyAsync(response -> response); // answered on a worker thread
            }
        };
        // A one-element array, because the anonymous TextWatcher may only capture effectively
        // final variables but has to hand back the writing thread.
        Thread[] writer = {null};
        ((TextView) c.get().findViewById(R.id.cashdesknumber)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { writer[0] = Thread.currentThread(); }
        });
        c.pause().resume();
        await(() -> writer[0] != null);
        // The label must be written on the main looper's thread, even though the report future
        // completed elsewhere.
        assertSame(Looper.getMainLooper().getThread(), writer[0]);
    }

    @Test
    public void openCashbooksAreClosed() throws Exception {
        WiSQLiteOpenHelper db = setUpDevice(0).get().getSqlHelper();
        long cashdesk = prefs.getLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 0);
        long today = WicashDatetimeUtils.firstMsOfToday();
        // Cashbook 7 started a day (86400000 ms) before today and has endtime 0, so it is still
        // open. Order 8 from an hour (3600000 ms) before today has receipt number 5.
        db.getWritableDatabase().execSQL("insert into Cashbook (id, cashdesk_id, starttime, endtime, startreceiptnumber) values (7, ?, ?, 0, 1)", new Object[]{cashdesk, today - 86400000});
        db.getWritableDatabase().execSQL("insert into Productorder (id, cashdesk_id, receiptnumber, created) values (8, ?, 5, ?)", new Object[]{cashdesk, today - 3600000});
        start(false);
        // Starting the login closes that cashbook at today - 1, the last millisecond of yesterday,
        // with its last order's receipt number 5 as endreceiptnumber, and reports it in a dialog.
        assertEquals("Kassenbücher nicht geschlossen", shadowOf(dialog()).getTitle());
        Cashbook cashbook = db.select(Cashbook.class, 7);
        assertEquals(today - 1, cashbook.getEndtime());
        assertEquals(Long.valueOf(5), cashbook.getEndreceiptnumber());
    }

    @Test
    public void loginButtonNeedsLicenceThenLogsInWithPassword() throws Exception {
        POSLoginActivity a = setUpDevice(1).get();
        assertEquals(View.GONE, a.findViewById(R.id.toSecondScreenButton).getVisibility());
        a.findViewById(R.id.posLoginButton).performClick();
        // Without the stub licence, a click on the login button only shows this dialog and never
        // the credentials dialog.
        assertEquals("Keine aktive Lizenz", shadowOf(dialog()).getTitle());

        licensed(a);
        login(a, "anna", "falsch");
        assertEquals("Anmeldename oder Passwort ist falsch.", message());
        AlertDialog wrong = dialog();
        // tap lets 2 s pass, which is beyond the button's 1 s guard but still within the 3 s lock
        // after a failed login, so the click does not open a new dialog.
        tap(a, R.id.posLoginButton); // within 3 s: refused
        assertSame(wrong, dialog());

        set(POSLoginActivity.class, a, "lastLoginClickTime", 0L);
        // lastLoginClickTime was reset to 0 just before, which lifts the 3 s lock, so the login
        // with the right password goes through and stores user 1 as the active user.
        login(a, "anna", "1234");
        assertEquals(CashRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1L, prefs.getLong(ProcessService.PREF_ACTIVE_USER_ID, 0));
        assertEquals(1L, CashpointOrderHolder.getInstance().getActiveUserId());
    }

    private static void licensed(POSLoginActivity a) {
        // Replaces the activity's licence repository with one that always reports an active base
        // licence, so login dialogs can open.
        a.licenceRepository = new LicenceRepository() {
            @Override
            public boolean isBaseLicenseActive() {
                return true;
            }
        };
    }

    @Test
    public void firstLoginSetsAPasswordOpensACashbookAndBothReachTheServer() throws Exception {
        POSLoginActivity a = setUpDevice(1).get();
        licensed(a);
        // An empty password for this user leads to a dialog for setting a new password, whose
        // custom view holds the password field as its first child.
        login(a, "carla", "");
        ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("4321");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WiSQLiteOpenHelper db = a.getSqlHelper();
        SessionContext session = db.select(SessionContext.class).get(0);
        // The new session spans exactly 8 hours, 8 × 3600000 ms, and the cashbook opened for it
        // has no end time yet.
        assertEquals(8 * 3600000, session.getSessionEnd() - session.getSessionStart());
        assertEquals(0, db.select(Cashbook.class, prefs.getLong(WicashPreferencesRepository.PREF_CASHBOOK_ID, 0)).getEndtime());
        // A direct synchronous sync is expected to send the new cashbook and the password hash.
        // The server then holds two cashbooks, because the device's id does not collide with the
        // seed's.
        assertTrue(SyncUtils.sync(a));
        assertEquals(2, server.rows.get("Cashbook").size()); // the seed's and this device's: no shared id
        assertTrue(server.rows.get("PersonMobile").get(3L).contains("passwordhash"));
    }

    /** A tap after the button's own 1 s guard. */
    private static void tap(POSLoginActivity a, int id) {
        // idleFor moves the looper clock on by 2 s, so each tap lands after the 1 s guard of the
        // previous click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.findViewById(id).performClick();
    }

    /**
     * Opens the credentials dialog, fills the name and password fields and confirms. Idling
     * afterwards lets the result dialog or the next activity start appear.
     */
    private static void login(POSLoginActivity a, String loginname, String password) {
        tap(a, R.id.posLoginButton);
        ((EditText) dialog().findViewById(android.R.id.text1)).setText(loginname);
        ((EditText) dialog().findViewById(android.R.id.text2)).setText(password);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void staffCardCodeFromCameraLogsIn() throws Exception {
        POSLoginActivity a = setUpDevice(1).get();
        a.findViewById(R.id.posCodeScanButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CodeScannerFragment f = (CodeScannerFragment) a.getSupportFragmentManager().findFragmentByTag("CAMERA_FRAGMENT");
        // surfaceCreated is called by hand, which opens the camera the fragment keeps in its
        // private camera field.
        f.surfaceCreated(((SurfaceView) f.getView()).getHolder());
        Field field = CodeScannerFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(f);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame in NV21 layout is width × height luma bytes plus half as many chroma
        // bytes, for example 640 × 480 gives 460800 bytes. Only the luma plane is filled below.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A square code as high as the frame is drawn into the left part of it. Columns beyond the
        // code's width stay white (255), and dark modules are 0.
        BitMatrix code = new QRCodeWriter().encode("P2", BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        // Hands the frame to the fragment's preview callback as the camera would. The test expects
        // it to log in user 2 and open the cash register.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CashRegisterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2L, prefs.getLong(ProcessService.PREF_ACTIVE_USER_ID, 0));
    }

    @Test
    public void syncNowUploadsASaleAndTheSyncStateShowsIt() throws Exception {
        // The sale is written straight into the local database before the sync, so the sync icon
        // first shows pending work (no animation) and afterwards the upload-done icon.
        setUpDevice(0).get().getSqlHelper().getWritableDatabase().execSQL(
                "insert into Productorder (id, cashdesk_id, receiptnumber, total, created) values (9, 1000000, 1, 3.2, ?)", new Object[]{System.currentTimeMillis()});
        assertEquals(android.R.drawable.stat_notify_sync_noanim, WibaseSyncUtils.getStateIconResourceId(RuntimeEnvironment.getApplication()));
        POSLoginActivity a = start(true).get();
        // Waits until the server has received Productorder rows and no progress dialog of the sync
        // is showing any more.
        await(() -> server.rows.containsKey("Productorder") && !(dialog() instanceof ProgressDialog && dialog().isShowing()));
        assertTrue(server.rows.get("Productorder").get(9L).contains("\"total\":3.2"));
        assertTrue(prefs.getLong(SyncUtils.PREF_LAST_SYNC, 0) > 0);
        assertEquals(android.R.drawable.stat_sys_upload_done, WibaseSyncUtils.getStateIconResourceId(a));
        shadowOf(a).clickMenuItem(R.id.action_syncstate_open);
        // The message is also passed as the assertion text, so a failing run shows the sync-state
        // dialog's full content.
        assertTrue(message(), message().contains("Ausstehende Übertragungen: 0"));
    }
}
