/*
 * Robolectric tests of the settings screen. Each test seeds preferences and database rows before
 * open() builds the SettingActivity and finds its WicashPrefereneceFragment by tag, because the
 * fragment reads that state while it is created. Tests then click preferences and check summaries,
 * dialogs, started intents and what was written back to preferences or tables. Results that arrive
 * from worker threads are awaited with waitUntil, which sleeps and idles the main looper until a
 * condition holds. Some tests replace repository fields on the fragment after opening, so the
 * replacement only affects calls made from then on.
 */
package com.tormetra.android.pos.view.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.tormetra.android.pos.LicenseDetailActivity;
import com.tormetra.android.pos.repository.CashdeskRepository;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.view.activities.SettingActivity;
import com.tormetra.android.pos.view.fragments.preferences.FiscalisationDEPreferenceFragment;
import com.tormetra.android.pos.wicloud.view.RegisterDeviceDialog;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.wiegen.connect.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.tormetra.mobile.wicloud.client.v2.models.cashdesk.RegisterCashdeskResponse;
import java9.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SharedPreferences prefs;
    private SQLiteDatabase db;
    private SettingActivity activity;
    private WicashPrefereneceFragment fragment;

    @Before
    public void setUp() {
        // The settings screen reads and writes this same store, so tests both seed and check
        // values through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Direct handle on the app database, used to seed rows before open() and to read back what
        // the screen stored.
        db = new WiSQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private void open() {
        // setup() drives the activity through create, start and resume, so the preference fragment
        // exists when it is looked up by tag.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        fragment = (WicashPrefereneceFragment) activity.getSupportFragmentManager().findFragmentByTag(WicashPrefereneceFragment.FRAG_TAG);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, about five seconds in all, idling the main
        // looper each round so results posted back from worker threads get delivered.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more after the loop makes a timeout fail the test instead of returning
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private static String latestMessage() {
        // Reads the message of the most recently shown AlertDialog; String.valueOf turns a null
        // message into the text "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void opensWithItsTitleAndSummariesAndReportsTheCashdesk() throws Exception {
        // Serial and id of cashdesk 1, which the Cashdesk and Cashbook rows inserted next refer
        // to.
        prefs.edit().putString("pref_cashdesk_serialnumber", "K1-1-1").putLong("pref_cashdesk_id", 1).commit();
        db.execSQL("insert into Cashdesk (id, device_id, cashdesknumber, serialnumber, reportToWicloudState, reportToWicloudError) values (1, 1, 1, 'K1-1-1', 0, 'Zeitüberschreitung')");
        // The cashbook's start time is what the general summary below formats as the first
        // cashbook date.
        db.execSQL("insert into Cashbook (id, cashdesk_id, starttime, endtime) values (1, 1, 1704189600000, 0)");
        open();
        assertEquals("Einstellungen", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // No wicloud device key or sync id has been stored yet, so both show N/A.
        assertEquals("Kassenseriennummer: K1-1-1\nWicloud Geräteschlüssel: N/A\nSync ID: N/A", pref("pref_device_ids").getSummary().toString());
        String general = pref("pref_register_cashdesk_general").getSummary().toString();
        // The install date depends on when the test runs, so only its shape is matched; no sale
        // rows exist, hence the no-sale text.
        assertTrue(general, general.matches("Installiert: \\d\\d\\.\\d\\d\\.20\\d\\d\nErstes Kassenbuch: 02\\.01\\.2024\nErster Verkauf: Es gab noch keinen Verkauf"));
        // No licence is loaded in the test, so the wicloud status says it is not enabled in the
        // licence and cannot be clicked.
        assertEquals("Wicloud in Lizenz nicht aktiviert", pref("pref_wicloud_status").getSummary().toString());
        assertFalse(pref("pref_wicloud_status").isEnabled());
        assertEquals("Kein Stand gewählt", pref("pref_booth").getSummary().toString());
        assertEquals("Kein Drucker gewählt", pref("pref_receipt_printer").getSummary().toString());
        ((ListPreference) pref("pref_payment_service_provider")).setValue("1");
        assertEquals("1", new WicashPreferencesRepository(activity).getPaymentServiceProvider());
        Preference report = pref("pref_register_cashdesk");
        // Built from the Cashdesk row: state 0 shows as not registered, and the stored error text
        // is appended after it.
        assertEquals("nicht angemeldet | Fehler: Zeitüberschreitung", report.getSummary().toString());
        // this device is not known to the wicloud yet: the report fails and the cashdesk keeps the error
        report.performClick();
        // The report answers asynchronously, so the dialog appears only once the result has been
        // posted back to the main thread.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Das Gerät ist nicht bei der wicloud registriert", latestMessage());
        try (Cursor c = db.rawQuery("select reportToWicloudState, reportToWicloudError from Cashdesk", null)) {
            c.moveToFirst();
            // A failed report stores state -1 and replaces the earlier error text with the new
            // message.
            assertEquals(-1, c.getInt(0));
            assertEquals("Das Gerät ist nicht bei der wicloud registriert", c.getString(1));
        }
    }

    @Test
    public void cashdeskReportAnsweredOnAWorkerThreadShowsTheErrorThenTheNewState() throws Exception {
        prefs.edit().putString("pref_cashdesk_serialnumber", "K1-1-1").putLong("pref_cashdesk_id", 1).commit();
        db.execSQL("insert into Cashdesk (id, device_id, cashdesknumber, serialnumber, reportToWicloudState) values (1, 1, 1, 'K1-1-1', 0)");
        open();
        // Swaps the fragment's repository after open() but keeps the fragment's own client, so the
        // device registered later through that client is what the report sees.
        fragment.cashdeskRepository = new CashdeskRepository(new WiSQLiteOpenHelper(activity), new WicashPreferencesRepository(activity), fragment.clientV2) {
            @Override
            public CompletableFuture<RegisterCashdeskResponse> reportCashdeskForSubmission() {
                return super.reportCashdeskForSubmission().thenApplyAsync(response -> response); // answered on a worker thread
            }
        };
        Preference report = pref("pref_register_cashdesk");
        report.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The first report fails like in the test above, since no device id is stored yet.
        assertEquals("Das Gerät ist nicht bei der wicloud registriert", latestMessage());
        // Registers a device through the same client and stores its id, which the second report
        // then reads from the preferences.
        prefs.edit().putString("pref_wicloud2_device_id", fragment.clientV2.registerDevice("K4711", "Kasse 1").getId()).commit();
        report.performClick();
        // A successful report disables the preference; waiting for that shows the worker-thread
        // result reached the UI.
        waitUntil(() -> !report.isEnabled());
        assertEquals("An wicloud gemeldet", report.getSummary().toString());
    }

    @Test
    public void fiscalisationItemOpensTheTseScreenAndBackClosesIt() {
        open();
        pref("pref_fisc_de").performClick();
        // Runs the fragment transaction that brings in the fiscalisation screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settingsIncludeLayout) instanceof FiscalisationDEPreferenceFragment);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The up button is found as an ImageButton child of the toolbar; if several exist, the
        // last one wins.
        ImageButton up = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) up = (ImageButton) toolbar.getChildAt(i);
        }
        // The first up press pops back to the main settings fragment without finishing the
        // activity.
        up.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.settingsIncludeLayout) instanceof WicashPrefereneceFragment);
        assertFalse(activity.isFinishing());
        // A second press, with nothing left to pop, finishes the activity.
        up.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceItemsAreRefusedAndOssLicencesListed() throws Exception {
        open();
        Preference licence = pref("pref_licence");
        // With no licence loaded, the title keeps its loading text.
        assertEquals("Lizenz Lädt..", licence.getTitle().toString());
        licence.performClick();
        // Clicking is refused with a dialog instead of opening anything, and the title stays
        // unchanged.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Lizenz nicht geladen", latestMessage());
        assertEquals("Lizenz Lädt..", licence.getTitle().toString());

        pref("pref_licence_detail_info").performClick();
        // The detail item only starts an activity; the recorded intent is then used to build that
        // activity for real.
        Intent details = shadowOf(activity).getNextStartedActivity();
        LicenseDetailActivity detail = Robolectric.buildActivity(LicenseDetailActivity.class, details).setup().get();
        // The detail screen shows the no-licence text in the first view of its content.
        assertEquals("Keine Lizenz geladen.", ((TextView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
        pref("pref_oss_licences").performClick();
        Intent oss = shadowOf(activity).getNextStartedActivity();
        // The open-source licence item starts the licence list activity from the Play services
        // library.
        assertEquals(OssLicensesMenuActivity.class.getName(), oss.getComponent().getClassName());
    }

    @Test
    public void behindTheWicloudGateAnUnregisteredDeviceRegistersThroughTheDialog() throws Exception {
        open();
        // Fakes an active licence; this only takes effect the next time the status is refreshed.
        fragment.licenceRepository = new LicenceRepository() {
            @Override
            public boolean isWicloudActive() {
                return true;
            }
        };
        // setWicloudStatus is private, so it is invoked by reflection to refresh the status under
        // the faked licence.
        Method setWicloudStatus = WicashPrefereneceFragment.class.getDeclaredMethod("setWicloudStatus");
        setWicloudStatus.setAccessible(true);
        setWicloudStatus.invoke(fragment);
        Preference status = pref("pref_wicloud_status");
        // The status becomes clickable once the asynchronous device check has failed.
        waitUntil(status::isEnabled);
        assertTrue(status.getSummary().toString().endsWith("Fehler:\nDas Gerät ist nicht bei der wicloud registriert"));
        status.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // At this point the registration dialog is the only child fragment of the settings
        // fragment.
        RegisterDeviceDialog dialog = (RegisterDeviceDialog) fragment.getChildFragmentManager().getFragments().get(0);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The customer tag is put into the preferences just before the positive button runs the
        // registration.
        prefs.edit().putString("pref_customer_tag", "K4711").commit();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> status.getSummary().toString().startsWith("Gerät ist verbunden"));
        assertFalse(alert.isShowing());
        // The device id stored by the registration appears in the summary; the double space and
        // the trailing space belong to the expected text.
        assertEquals("Gerät ist verbunden. Session-ID:  " + prefs.getString("pref_wicloud2_device_id", null) + " ", status.getSummary().toString());
        assertFalse(status.isEnabled());
    }

    @Test
    public void boothWithMissingMasterDataIsRefusedAndACompleteOneSaved() {
        // Complete master data for principal 1, with address and tax number; principal 2 gets an
        // empty name and no customer.
        db.execSQL("insert into Customer (id, street, zip, city, taxnumber) values (1, 'Weg 1', '12345', 'Dorf', '12/345/67890')");
        db.execSQL("insert into Principal (id, name, customer_id) values (1, 'Hofladen GbR', 1), (2, '', null)");
        db.execSQL("insert into Location (id, name) values (5, 'Hof')");
        // Booth 12 is inactive, so only booths 10 and 11 are offered; position 0 is Markt, whose
        // principal is incomplete.
        db.execSQL("insert into Booth (id, name, principal_id, location_id, active) values (10, 'Markt', 2, 5, 1), (11, 'Laden', 1, 5, 1), (12, 'Alt', 1, 5, 0)");
        // The 12.5 rate is reported below as lacking its DSFinV-K key while 19.0 passes; deleting
        // it later removes that complaint.
        db.execSQL("insert into Vat (id, value) values (1, 19.0), (2, 12.5)");
        open();
        pref("pref_booth").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectBoothFragment booths = (SelectBoothFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG);
        AlertDialog alert = (AlertDialog) booths.getDialog();
        Spinner spinner = alert.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        // Pressing OK on the default first booth is refused: the dialog lists every missing item,
        // stores no booth id and stays open.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Für die Daten nach DSFinV-K fehlen:\n- Name des Mandanten\n- Adresse des Mandanten\n- Steuernummer des Mandanten\n- DSFinV-K-Schlüssel für USt 12.5 %", latestMessage());
        assertEquals(0, prefs.getLong("pref_booth_id", 0));
        assertTrue(alert.isShowing());

        // With the 12.5 rate gone and booth 11's principal complete, nothing is missing any more.
        db.execSQL("delete from Vat where id = 2");
        spinner.setSelection(1);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving a booth also stores its location, 5.
        assertEquals(11, prefs.getLong("pref_booth_id", 0));
        assertEquals(5, prefs.getLong("pref_location_id", 0));
        assertFalse(alert.isShowing());
        // The booth summary now shows the saved booth's name.
        assertEquals("Laden", pref("pref_booth").getSummary().toString());
    }

    @Test
    public void pickingAPairedDeviceSavesNameAndAddressUnderItsKey() {
        // Grants BLUETOOTH_CONNECT, which newer Android versions require for reading bonded
        // devices and their names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("ZQ110");
        // One paired printer, so it appears at position 0 of the list offered later.
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        shadowOf(adapter).setEnabled(false);
        open();
        // Bluetooth is off: the user is asked to switch it on, then the paired devices are listed
        pref("pref_receipt_printer").performClick();
        // The enable request is started for a result; the result is delivered by hand below after
        // the adapter is switched on.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // Feeding RESULT_OK back makes the screen list the paired devices in a dialog.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Name and address go under separate keys, and the summary shows the name.
        assertEquals("ZQ110", prefs.getString("pref_receipt_printer_name", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("pref_receipt_printer_address", null));
        assertEquals("ZQ110", pref("pref_receipt_printer").getSummary().toString());
    }
}
