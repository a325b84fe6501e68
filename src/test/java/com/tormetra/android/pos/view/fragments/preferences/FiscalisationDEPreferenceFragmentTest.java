/*
 * Robolectric tests of the German TSE settings screen, run against a local signing server that
 * each test starts with TseStandIn.use and tearDown stops. setUp takes the SQL helper and
 * preference repository from the app's Hilt entry point and builds the law-data helper on them. It
 * also stores cashdesk 1 and a device id and clears the held sale; the Screen subclass then
 * injects these shared static objects by hand. Tests drive the tse() client or the app's TSE
 * service binder directly, or open the screen and click preferences. They use waitFor to idle the
 * main looper until asynchronous summaries and dialogs appear.
 */
package com.tormetra.android.pos.view.fragments.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;

import com.tormetra.android.pos.TseStandIn;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.fiscalisation.de.TSEService;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.fiscalisation.de.TSETransaction;
import com.tormetra.android.pos.fiscalisation.de.fiskaly.FiskalyCloudTSE;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.law.Lawrecord;
import com.tormetra.android.pos.law.wicash.WicashDataByLawHelper;
import com.tormetra.android.pos.pojo.AddTseUsingWrapper;
import com.tormetra.android.pos.repository.*;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.poji.tse.ITSE;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Tseusing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dagger.hilt.android.EntryPointAccessors;
import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;
import tse.SigningApiServer;

import java9.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class FiscalisationDEPreferenceFragmentTest {

    /**
     * Static because the static nested Screen has no test instance to read fields from.
     */
    static WiSQLiteOpenHelper sql;
    static WicashPreferencesRepository prefs;
    static WicloudClientV2 wicloud;
    static WicashDataByLawHelper helper;

    /** The screen, with its fields set here instead of by Hilt (the test activity is no entry point). */
    public static class Screen extends FiscalisationDEPreferenceFragment {
        @Override
        protected void inject() {
            // Every field the screen uses is set from the objects built in setUp, so the screen
            // and the test share one database and one preference store.
            prefRepo = prefs;
            cashdeskRepo = new CashdeskRepository(sql, prefs, wicloud);
            productorderRepo = new ProductorderRepository(sql, new SettingsDao(sql), prefs);
            receiptPrintRepository = new ReceiptPrintRepository();
            dataByLawHelper = helper;
            fiskalyATRepository = new FiskalyATRepository();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private SigningApiServer server;
    private AppCompatActivity activity;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // Takes the app's own Hilt-built SQL helper and preference repository, so code that gets
        // these through Hilt and the hand-injected screen share them.
        CashpointDataByLawManager.LawEntryPoint deps = EntryPointAccessors.fromApplication(app, CashpointDataByLawManager.LawEntryPoint.class);
        sql = deps.sqlHelper();
        prefs = deps.prefRepo();
        wicloud = new WicloudClientV2();
        helper = new WicashDataByLawHelper(sql, prefs, new LicenceRepository(), wicloud);
        // Stored before every test so the cashdesk code finds a cashdesk id and a wicloud device
        // id.
        prefs.getPreferences().edit().putLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 1)
                .putString(WicashPreferencesRepository.PREF_WICLOUD2_DEVICE_ID, "dev-1").commit();
        // Clears any sale the singleton still holds from another test, because a held sale blocks
        // closing open transactions.
        CashpointOrderHolder.getInstance().setProductorder(null);
    }

    @After
    public void tearDown() {
        // Every test sets server through TseStandIn.use; stopping it here frees the server between
        // tests.
        server.stop();
    }

    private FiskalyCloudTSE tse() {
        // A fresh client that talks to the local server directly, so tests can create or inspect
        // TSE state apart from the service the screen uses.
        return new FiskalyCloudTSE(server.getBaseUrl(), "key", "secret", "tss-1", "K-1");
    }

    /** The TSE service's binder, bound through a connection of the app's own. */
    private TSEService.TSEBinder binder() throws Exception {
        // The binder is only read after the connection's ping has finished.
        TSEServiceConnection connection = new TSEServiceConnection(app);
        waitFor(connection.ping()::isDone);
        return (TSEService.TSEBinder) connection.getTseServiceBinder().get();
    }

    private Preference pref(String key) {
        return screen.findPreference(key);
    }

    private String summary(String key) {
        CharSequence summary = pref(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    private void open() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen = new Screen();
        // commitNow attaches the screen synchronously, so its preferences exist when the test
        // looks them up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
    }

    private void click(String key) {
        Preference p = pref(key);
        // Calls the listener directly and requires it to report the click as handled; an item
        // without a listener throws here.
        assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds; the looper is idled before each check so
        // posted results are delivered first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reaching here means the condition never held, so the test fails.
        fail("condition not met");
    }

    private void waitForStatus() throws InterruptedException {
        // Both summaries are filled only after the screen's asynchronous status read completes, so
        // tests wait for them before clicking.
        waitFor(() -> summary("tse_open_transactions") != null && summary("tse_info") != null);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void statusSerialAndInfoAfterPing() throws Exception {
        // With true the server holds an initialised TSE; with false it is not set up, as the error
        // text in a later test shows.
        server = TseStandIn.use(app, prefs, true);
        String serial = tse().getSerial().get();
        open();
        waitForStatus();
        assertEquals("Die TSE ist verbunden und funktioniert.", summary("tse_pref_status"));
        assertTrue(summary("tse_info").contains("Zustand: INITIALIZED"));
        assertEquals("Maximale Anzahl offener Transaktionen: 20\nMomentane Anzahl offener Transaktionen: 0", summary("tse_open_transactions"));
        // Opening the screen records the TSE's serial in Tseusing row 1, the same serial the
        // direct client read.
        assertEquals(serial, sql.select(Tseusing.class, 1).getTseserial());
    }

    @Test
    public void unreachableTseShowsTheErrorAndStaysUnclickable() throws Exception {
        server = TseStandIn.use(app, prefs, false);
        // Nothing listens on port 1 of localhost, so the connection is refused and the status
        // shows a ConnectException.
        prefs.getPreferences().edit().putString(WicashPreferencesRepository.PREF_TSE_URL, "http://127.0.0.1:1/api/v2").commit();
        open();
        waitFor(() -> summary("tse_pref_status") != null && summary("tse_pref_status").contains("ConnectException"));
        // A connection failure leaves the status without a click listener, unlike the TSE error in
        // the next test.
        assertNull(pref("tse_pref_status").getOnPreferenceClickListener());
    }

    @Test
    public void tseExceptionMakesTheStatusClickableAndTheClickSetsTheTssUp() throws Exception {
        server = TseStandIn.use(app, prefs, false);
        open();
        // The server's TSE is not set up, so the status reports that and becomes clickable.
        waitFor(() -> summary("tse_pref_status") != null && summary("tse_pref_status").contains("nicht angelegt"));
        // The click starts setting up the TSS and shows the waiting text at once.
        click("tse_pref_status");
        assertEquals("Warte auf die TSE...", summary("tse_pref_status"));
        waitFor(() -> "Die TSE ist verbunden und funktioniert.".equals(summary("tse_pref_status")));
        // Confirms through both the service binder and a direct client that the TSE is now
        // initialised.
        assertNotNull(binder().ping().get());
        assertTrue(tse().getInfo().get().contains("Zustand: INITIALIZED"));
    }

    @Test
    public void openTransactionsAreClosedUnlessASaleIsOpen() throws Exception {
        server = TseStandIn.use(app, prefs, true);
        FiskalyCloudTSE tse = tse();
        // Three transactions, all opened just now.
        for (int i = 0; i < 3; i++) {
            tse.startTransaction().get();
        }
        // None is older than a minute, so the query for old transactions finds none, while the
        // total remains 3.
        assertEquals(0, tse.getOpenTransactionIDsBefore((int) (System.currentTimeMillis() / 1000) - 60).get().size());
        Productorder sale = new Productorder();
        sale.getOrderItems().add(new Productorderitem());
        // A held sale with an item counts as an open sale, which blocks closing the transactions.
        CashpointOrderHolder.getInstance().setProductorder(sale);
        open();
        waitForStatus();
        assertTrue(summary("tse_open_transactions").endsWith("Momentane Anzahl offener Transaktionen: 3\nBitte erst alle offenen Verkäufe abschließen!"));
        click("tse_open_transactions");
        assertEquals("Es ist noch mindestens ein Verkauf aktiv. Bitte schließen Sie diesen zunächst ab.", latestMessage());

        // Without the held sale, the click asks for confirmation instead.
        CashpointOrderHolder.getInstance().setProductorder(null);
        click("tse_open_transactions");
        // The negative button keeps the transactions; the sleep gives background work time before
        // the count is checked to still be 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3L, (long) tse.openTransactions().get());
        waitFor(() -> pref("tse_open_transactions").getOnPreferenceClickListener() != null); // today's can be closed later

        // A new screen reads the status afresh, and its positive button then closes all three.
        open();
        waitForStatus();
        click("tse_open_transactions");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> summary("tse_open_transactions").equals("Maximale Anzahl offener Transaktionen: 20\nMomentane Anzahl offener Transaktionen: 0"));
        assertEquals(0L, (long) tse.openTransactions().get());
    }

    @Test
    public void tarExportWithoutATseClosesItsProgress() throws Exception {
        server = TseStandIn.use(app, prefs, true);
        open();
        waitForStatus();
        // Emptying the TSE URL and invalidating the service's TSE leaves the export with no TSE to
        // read.
        prefs.getPreferences().edit().putString(WicashPreferencesRepository.PREF_TSE_URL, "").commit();
        binder().invalidateTSE();
        click("pref_tse_export_tar");
        // Right after the click the progress dialog is the latest dialog; it must close even
        // though the export fails.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals("Der Export der TSE-TAR-Datei konnte nicht durchgeführt werden.", latestMessage());
    }

    @Test
    public void failingFetchOfOpenTransactionsShowsTheErrorAndReadsTheStatusAgain() throws Exception {
        server = TseStandIn.use(app, prefs, true);
        tse().startTransaction().get();
        open();
        waitForStatus();
        // The click opens the confirmation first; stopping the server before confirming makes the
        // fetch fail.
        click("tse_open_transactions");
        server.stop();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Fehler beim Laden der Transaktionen".equals(summary("tse_open_transactions")));
        // After the failure the screen reads its status again, which now reports the connection
        // error.
        assertTrue(summary("tse_pref_status").contains("ConnectException"));
    }

    @Test
    public void saleTransactionIsSignedAndTarExportHoldsTheLogs() throws Exception {
        server = TseStandIn.use(app, prefs, true);
        FiskalyCloudTSE tse = tse();
        TSETransaction tx = tse.startTransaction().get();
        // Signs one sale whose process data has the same format that processData produces.
        tse.finishTransaction(tx, CashpointDataByLawManager.PROCESS_TYPE, "Beleg^1.00_0.00_0.00_0.00_0.00^1.00:Bar").get();
        assertEquals(tse.getSerial().get(), tx.getSerial());
        assertTrue(tx.getTimeEnd() >= tx.getTimeStart() && tx.getSignature() != null);

        open();
        waitForStatus();
        click("pref_tse_export_tar");
        waitFor(() -> latestMessage().startsWith("Der Export der TSE-TAR-Datei ist erfolgreich"));
        // The export's file name starts with the TSE's serial.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("tse_export_" + tx.getSerial()));
        // ISO-8859-1 maps every byte to one char, so the binary archive can be searched for the
        // log names as text.
        String tar = new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1");
        assertTrue(tar.contains("Log-Tra_No-1_Start") && tar.contains("Log-Tra_No-1_Finish") && tar.contains("Beleg^1.00"));
        // Other dialogs were shown after the progress dialog, so it is searched among all shown
        // dialogs; it must have reached 100.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void reconnectBuildsANewTse() throws Exception {
        server = TseStandIn.use(app, prefs, true);
        open();
        waitForStatus();
        TSEService.TSEBinder binder = binder();
        ITSE before = binder.getTSE().get();
        Preference reconnect = pref("tse_pref_reconnect");
        // Calls the reconnect listener directly; the binder must then hand out a different TSE
        // object.
        reconnect.getOnPreferenceClickListener().onPreferenceClick(reconnect);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, binder.getTSE().get());
    }

    @Test
    public void tseUsageReportAnswersPerUsage() throws Exception {
        server = TseStandIn.use(app, prefs, true);
        String serial = tse().getSerial().get();
        // pinged without binding it first, as the login screen does
        CompletableFuture<ITSE> ping = new TSEServiceConnection(app).ping();
        waitFor(ping::isDone);
        assertEquals(serial, ping.get().getSerial().get());
        CashdeskRepository cashdesks = new CashdeskRepository(sql, prefs, wicloud);
        // The result groups usages by a boolean; the usage under true carries the server's serial.
        Map<Boolean, List<AddTseUsingWrapper>> sent = cashdesks.sendActiveExternalTSSData(false).get();
        assertEquals(serial, sent.get(true).get(0).getTseusing().getTseserial());
        // When called with true, the future completes with null here.
        assertNull(cashdesks.sendActiveExternalTSSData(true).get());
    }

    private Productorder saveSale() {
        // The row is inserted by SQL first so select returns a stored order with id 7, which is
        // then filled in memory.
        sql.getWritableDatabase().execSQL("insert into Productorder (id) values (7)");
        Productorder order = sql.select(Productorder.class, 7);
        order.setReceiptnumber(70L);
        order.setCreated(System.currentTimeMillis());
        // 14.04 is 11.90 plus 2.14, the gross prices of the two items, and equals the cash given.
        order.setTotal(14.04);
        order.getOrderItems().add(item("Brot", 11.9, 19.0));
        order.getOrderItems().add(item("Milch", 2.14, 7.0));
        ProductorderPaymenttype cash = new ProductorderPaymenttype();
        cash.setPaymenttype_id(1);
        cash.setGiven(14.04);
        order.getProductorderpayments().add(cash);
        order.setTsetransactionnumber(5L);
        // Process data is built from the filled order before saving, so it carries the totals per
        // VAT rate and the cash payment.
        order.setTseprocessdata(CashpointDataByLawManager.processData(order));
        // Saving through the law manager produces the Lawrecord rows that the export and archive
        // tests rely on.
        CashpointDataByLawManager.getInstance(app).save(order);
        sql.getWritableDatabase().execSQL("insert into Cashbook (id) values (3)");
        Cashbook cashbook = sql.select(Cashbook.class, 3);
        CashpointDataByLawManager.getInstance(app).save(cashbook);
        return order;
    }

    /**
     * Each item is one unit at the given gross price and VAT rate.
     */
    private static Productorderitem item(String name, double price, double vat) {
        Productorderitem item = new Productorderitem();
        item.setProductname(name);
        item.setQuantity(1);
        item.setPrice(price);
        item.setUnitprice(price);
        item.setVat(vat);
        return item;
    }

    @Test
    public void dsfinvkExportWritesTheFilesOfThePeriod() throws Exception {
        server = TseStandIn.use(app, prefs, false);
        Productorder order = saveSale();
        // 11.90 falls in the first rate slot and 2.14 in the second, matching the 19 and 7 percent
        // items, with 14.04 paid in cash.
        assertEquals("Beleg^11.90_2.14_0.00_0.00_0.00^14.04:Bar", order.getTseprocessdata());
        open();
        click("pref_dsfinvk_export");
        // The export asks for a period, and item 0 is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles((d, n) -> n.startsWith("dsfinvk_"))[0];
        List<String> vat = Files.readAllLines(new File(dir, "transactions_vat.csv").toPath());
        // 11.90 gross at 19 percent splits into 10.00 net and 1.90 tax; 2.14 at 7 percent splits
        // into 2.00 and 0.14.
        assertEquals("\"K-1\";\"7\";1;11.90;10.00;1.90", vat.get(1));
        assertEquals("\"K-1\";\"7\";2;2.14;2.00;0.14", vat.get(2));
        // A header plus one line for each of the two items.
        assertEquals(3, Files.readAllLines(new File(dir, "lines.csv").toPath()).size());
        assertTrue(Files.readAllLines(new File(dir, "transactions_tse.csv").toPath()).get(1).contains(";5;"));
        // A header plus the one saved cashbook.
        assertEquals(2, Files.readAllLines(new File(dir, "cashpointclosing.csv").toPath()).size());
    }

    @Test
    public void dataByLawNeedsTheLicenceAndRoundTripsThroughTheArchive() throws Exception {
        server = TseStandIn.use(app, prefs, false);
        open();
        // The licence repository holds no licence, so the archive server setting is disabled and
        // recovery reports it is not in the licence.
        assertFalse(pref("pref_erpv_server").isEnabled());
        assertEquals("ist nicht in der Lizenz aktiviert", summary("pref_erpv_recover"));

        saveSale();
        int rows = sql.select(Lawrecord.class).size();
        // Sends every Lawrecord, then recovers them after the table is emptied; the counts in both
        // messages and the table must all match.
        helper.sendToServer(activity, true, false);
        assertEquals(rows + " Datensätze gesendet.", latestMessage());
        sql.getWritableDatabase().delete("Lawrecord", null, null);
        helper.recover(activity, true, false);
        assertEquals(rows + " Datensätze wiederhergestellt.", latestMessage());
        assertEquals(rows, sql.select(Lawrecord.class).size());
    }
}
