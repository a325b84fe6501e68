/*
 * Drives CashRegisterActivity under Robolectric through whole sales. Products are tapped by label,
 * amounts are typed into the input field, and payments and finishing go through the screen's
 * buttons. Each result is read from the basket info text, the dialogs and the saved Productorder
 * rows. setUp fills the schema and preferences with one booth, its prices and payment types. Every
 * step then waits in settle, because saving, printing, the TSE and card payments finish on other
 * threads.
 */
package com.tormetra.android.pos.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetra.android.pos.R;
import com.tormetra.android.pos.TseStandIn;
import com.tormetra.android.pos.connect.base.bluetooth.BluetoothSettings;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.android.pos.view.fragments.OrderInventoryFragment;
import com.tormetra.android.signage.nearby.NearbyEndpointCallback;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.signage.nearby.NearbyInterface;
import com.tormetra.android.signage.nearby.NearbyService;
import com.tormetra.base.pojo.Productorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import java.util.List;
import java.util.function.BooleanSupplier;

import dagger.hilt.android.EntryPointAccessors;
import de.tormetra.mobile.wicloud.client.v2.api.LoyaltyCardApi;
import printer.PrinterStandIn;
import tse.SigningApiServer;

/** The cash register screen over a small shop: juice 2.50, bread 3.20 (offer 2.90), a voucher unit. */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WiSQLiteOpenHelper sql;
    private WicashPreferencesRepository prefs;
    private CashRegisterActivity activity;

    @Before
    public void setUp() {
        // The helper and preferences come from the Hilt entry point, so the rows and preferences
        // written here are the ones the activity reads.
        CashpointDataByLawManager.LawEntryPoint deps = EntryPointAccessors.fromApplication(app, CashpointDataByLawManager.LawEntryPoint.class);
        sql = deps.sqlHelper();
        prefs = deps.prefRepo();
        SQLiteDatabase db = sql.getWritableDatabase();
        // Booth 1 uses price category 1 and principal 1, which owns the single provider inserted
        // below.
        db.execSQL("insert into Booth (id, name, principal_id, location_id, pricecategory_id, stock, active) values (1, 'Hofladen', 1, 1, 1, 0, 1)");
        db.execSQL("insert into Boothconfig (booth_id, noncashpayment) values (1, 1)");
        db.execSQL("insert into Product (id, name, vat) values (1, 'Apfelsaft', 19), (2, 'Brot', 7), (3, 'Gutschein', 0)");
        // Units 90 and 9 are voucher units of the 0 % product, and 90 is named as the multipurpose
        // voucher unit in Setting.
        db.execSQL("insert into Packingunit (id, name, product_id, businesscasetype_id) values (10, 'Flasche', 1, 1), (20, 'Laib', 2, 1), (90, 'Gutschein', 3, 2), (9, 'Wertgutschein', 3, 2)");
        // Only juice (2.50) and bread (3.20) have prices in category 1.
        db.execSQL("insert into Packingunitprice (packingunit_id, pricecategory_id, price) values (10, 1, 2.5), (20, 1, 3.2)");
        // These labels are what tapProduct looks for on the product buttons.
        db.execSQL("insert into Productviewgroupitem (id, packingunit_id, label) values (1, 10, 'Saft'), (2, 20, 'Brot'), (3, 90, 'Gutschein')");
        // Type 10 is the one a card sale stores, as the EC test asserts.
        db.execSQL("insert into Paymenttype (id, name, description) values (1, 'Bar', 'Bar'), (8, 'Gutschein', 'Gutschein'), (10, 'EC', 'EC-Karte'), (11, 'Storno', 'Storno')");
        db.execSQL("insert into Paymentserviceprovider (id, principal_id, type_id, name) values (1, 1, 1, 'Terminal')");
        db.execSQL("insert into Setting (name, value) values ('multipurpose_voucher_packingunit', '90')");
        db.execSQL("insert into DeviceRegistration (nextid, idpoolend) values (1000, 1999)");
        prefs.getPreferences().edit().putLong(WicashPreferencesRepository.PREF_BOOTH_ID, 1).putLong(WicashPreferencesRepository.PREF_PRICECATEGORY_ID, 1)
                .putLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 3).putString(WicashPreferencesRepository.PREF_PAYMENT_SERVICE_PROVIDER, "1").commit();
        // The order holder is a singleton shared by all tests, so it is emptied here. User 7
        // becomes the active user.
        CashpointOrderHolder.getInstance().setProductorder(null);
        CashpointOrderHolder.getInstance().setActiveUserId(7);
        // Lets the activity bind to NearbyService.
        bindable(NearbyService.class, Robolectric.setupService(NearbyService.class).onBind(null));
    }

    private void bindable(Class<?> service, IBinder binder) {
        // Robolectric answers bindService for this intent with the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    private void start() {
        ActivityController<CashRegisterActivity> controller = Robolectric.buildActivity(CashRegisterActivity.class).setup();
        activity = controller.get();
        // Kept static so that settle, itself static, can show the basket text when it times out.
        activityRef = activity;
        // Even with a condition that is always true, settle idles the looper seven times, letting
        // the screen's first loads finish.
        settle(() -> true);
    }

    /** Runs the main looper until the condition holds; the basket's flows run partly on other threads. */
    private static CashRegisterActivity activityRef;

    /**
     * Runs up to 1500 rounds of 10 ms, about 15 s. The condition is not checked in the first six
     * rounds, so posts from other threads get a chance to land before it can end the wait.
     */
    private static void settle(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i > 5 && condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The failure message carries the basket info and the last dialog's message, so a stuck
        // flow shows where it stopped. It needs start to have run first.
        fail("condition not reached: " + ((TextView) activityRef.findViewById(R.id.basketInfo)).getText() + " / " + (ShadowAlertDialog.getLatestDialog() == null ? "" : shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
    }

    private void tapProduct(String label) {
        LinearLayout products = activity.findViewById(R.id.productButtons);
        for (int i = 0; i < products.getChildCount(); i++) {
            // Every child of productButtons is taken to be a Button, and the label must match
            // exactly.
            Button button = (Button) products.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                button.performClick();
                settle(() -> true);
                return;
            }
        }
        fail("no product " + label);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle(() -> true);
    }

    /**
     * Only fills the input field; the next button tap reads it.
     */
    private void type(String text) {
        ((EditText) activity.findViewById(R.id.inputField)).setText(text);
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.basketInfo)).getText().toString();
    }

    private static AlertDialog answer(int button) {
        // Clicks on the most recent dialog, whichever that is, so the caller must have waited for
        // the right one to show.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        settle(() -> true);
        return dialog;
    }

    private List<Productorder> savedOrders() {
        // Returns every saved order in the database, read fresh on each call.
        return sql.select(Productorder.class);
    }

    /** Keeps the socket the printer SDK opens, so a test can join it to the printer stand-in. */
    @Implements(BluetoothDevice.class)
    public static class RecordingBluetoothDevice extends ShadowBluetoothDevice {
        /**
         * Static so the test can reach the socket that the activity's printing created; it stays
         * null until then.
         */
        static BluetoothSocket socket;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socket = super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        // Copies bytes from in to out until the stream ends or fails, flushing each chunk so the
        // other side sees it at once. The thread is a daemon, so it never holds the JVM open.
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void payCash(String amount) {
        type(amount);
        tap(R.id.btnNumpadCash);
    }

    /**
     * Waits for both the new row and an empty basket in the holder, since the basket is flushed
     * after the save. Returns the last of the expectedOrders rows.
     */
    private Productorder finishAndWaitForSave(int expectedOrders) {
        tap(R.id.btnFinishBuy);
        settle(() -> savedOrders().size() == expectedOrders && CashpointOrderHolder.getInstance().getProductorder().isEmpty());
        return savedOrders().get(expectedOrders - 1);
    }

    private SigningApiServer useTse(boolean ready) throws Exception {
        return TseStandIn.use(app, prefs, ready);
    }

    @Test
    @Config(shadows = RecordingBluetoothDevice.class)
    public void cashSaleIsSavedPrintedOnTheBluetoothPrinterAndTheBasketFlushed() throws Exception {
        // The permission and an enabled adapter are set so that the Bluetooth connection can be
        // opened.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Stores the receipt printer's name and address in the app's Bluetooth settings, so
        // printing goes to this device.
        BluetoothSettings.saveDeviceSharedPreferences(app, BluetoothSettings.PREF_RECEIPT_PRINTER, "ZQ110", "00:11:22:33:44:55");
        PrinterStandIn printer = new PrinterStandIn("ZQ110");
        // The TCP side of the printer is opened before the activity starts, and the Bluetooth side
        // is joined to it after the sale.
        Socket printerConnection = new Socket("127.0.0.1", printer.start(0));
        start();
        tapProduct("Saft");
        tapProduct("Saft");
        tapProduct("Brot");
        // 2.50 + 2.50 + 3.20 = 8.20, shown with a decimal comma.
        assertTrue(info(), info().contains("8,20"));
        // Finish stays hidden until enough has been paid.
        assertEquals(View.GONE, activity.findViewById(R.id.btnFinishBuy).getVisibility());
        payCash("10");
        // 10.00 − 8.20 = 1.80 change.
        assertTrue(info(), info().contains("Rückgeld: 1,80"));
        Productorder saved = finishAndWaitForSave(1);
        // The first sale on a fresh database gets receipt number 1.
        assertEquals(Long.valueOf(1), saved.getReceiptnumber());
        assertEquals(8.2, saved.getTotal(), 0.001);

        settle(() -> RecordingBluetoothDevice.socket != null);
        // Two pumps join the shadow socket with the TCP connection in both directions: what the
        // app writes reaches the printer, and the printer's replies reach the app's input.
        pump(shadowOf(RecordingBluetoothDevice.socket).getOutputStreamSink(), printerConnection.getOutputStream());
        pump(printerConnection.getInputStream(), shadowOf(RecordingBluetoothDevice.socket).getInputStreamFeeder());
        // Waits until the total line has arrived before the rest of the receipt text is checked.
        settle(() -> new String(printer.received(), StandardCharsets.ISO_8859_1).contains("SUMME  8,20 EUR"));
        assertTrue(new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Beleg-Nr. 1"));
        assertTrue(new String(printer.received(), Charset.forName("windows-1252")).contains("Rückgeld  1,80"));
        printer.stop();
    }

    @Test
    public void withTheTseTheSaleIsSecuredAndCarriesItsQrCode() throws Exception {
        // A ready TSS, so the sale can be signed.
        SigningApiServer server = useTse(true);
        start();
        tapProduct("Brot");
        // Waits for the basket info to report TSE gesichert before paying.
        settle(() -> info().contains("TSE gesichert"));
        payCash("5");
        Productorder saved = finishAndWaitForSave(1);
        String qr = saved.buildQRCodeString();
        // The QR string must start with V0;, hold the sale's TSE transaction number as a field of
        // its own, and contain no null text.
        assertTrue(qr, qr.startsWith("V0;") && qr.contains(";" + saved.getTsetransactionnumber() + ";") && !qr.contains("null"));
        server.stop();
    }

    @Test
    public void tooLittleGivenKeepsFinishHiddenAndCancellingSavesACancellation() {
        start();
        tapProduct("Brot");
        // 2.00 against 3.20 is too little, so Finish stays hidden.
        payCash("2");
        assertEquals(View.GONE, activity.findViewById(R.id.btnFinishBuy).getVisibility());
        // Flushing a basket that has a line saves a cancelled receipt with a total of 0, rather
        // than nothing.
        tap(R.id.btnFlushBasket);
        settle(() -> savedOrders().size() == 1);
        Productorder cancellation = savedOrders().get(0);
        assertTrue(cancellation.isReceiptAbortion());
        assertEquals(0.0, cancellation.getTotal(), 0.001);
    }

    @Test
    public void aFailedSaveStoresNothingAndShowsTheMessage() throws Exception {
        // With ready false, saving the sale fails with the message checked below.
        SigningApiServer server = useTse(false);
        start();
        tapProduct("Saft");
        payCash("5");
        tap(R.id.btnFinishBuy);
        settle(() -> ShadowAlertDialog.getLatestDialog() != null && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .contains("konnte nicht gespeichert werden"));
        assertTrue(savedOrders().isEmpty());
        // Confirming the message leaves an empty basket, and nothing of the failed sale is stored.
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> CashpointOrderHolder.getInstance().getProductorder() != null && CashpointOrderHolder.getInstance().getProductorder().isEmpty());
        tapProduct("Saft");
        tap(R.id.btnFlushBasket);
        // A cancellation of the next basket also fails to save, with the same message.
        settle(() -> latest().isShowing() && shadowOf(latest()).getMessage().toString().contains("konnte nicht gespeichert werden"));
        server.stop();
    }

    @Test
    public void aRoundingUnitOutsideTheProductViewLeavesTheSaleUnrounded() {
        // A step of 0.2 would move 2.50 to a multiple of 0.20, but unit 77 has no product view
        // item, so the total stays 2.50.
        sql.getWritableDatabase().execSQL("insert into Setting (name, value) values ('basket_rounding_step', '0.2'), ('rounding_item_packingunit_id', '77')");
        start();
        tapProduct("Saft");
        payCash("5");
        assertEquals(2.5, finishAndWaitForSave(1).getTotal(), 0.001);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aLineGetsADiscountLosesItAndIsRemoved() {
        start();
        tapProduct("Saft");
        tapProduct("Brot");
        tap(R.id.btnDiscount);
        // Picks the first entry of the discount dialog's list and enters 10.
        shadowOf(latest()).clickOnItem(0);
        ((EditText) shadowOf(latest()).getView()).setText("10");
        answer(DialogInterface.BUTTON_POSITIVE);
        // 5.70 less 10 % of the 2.50 juice line, which is 0.25, gives 5.45.
        assertTrue(info(), info().contains("5,45"));
        ListView lines = activity.findViewById(R.id.basketLines);
        lines.performItemClick(null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(info(), info().contains("5,70"));
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(info(), info().contains("2,50"));
        assertEquals("Artikel: 1", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aValueVoucherKeepsItsValueAndIsRefusedInTheNextSale() {
        start();
        tapProduct("Brot");
        tapProduct("Brot");
        type("WERT5");
        tap(R.id.btnCode);
        // Two breads are 6.40, and the value voucher takes 5.00 off, leaving 1.40.
        assertTrue(info(), info().contains("1,40"));
        payCash("2");
        assertEquals(1.4, finishAndWaitForSave(1).getTotal(), 0.001);
        activity.finish();
        // This is a new activity over the same database, so the voucher's earlier use is known.
        start();
        tapProduct("Brot");
        tapProduct("Brot");
        type("WERT5");
        tap(R.id.btnCode);
        payCash("2");
        tap(R.id.btnFinishBuy);
        // The save is refused with a Gutscheine dialog. Once the progress dialog closes, Finish is
        // usable again and only the first sale exists.
        settle(() -> shadowOf(latest()).getTitle().toString().equals("Gutscheine"));
        settle(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertTrue(activity.findViewById(R.id.btnFinishBuy).isEnabled());
        assertEquals(1, savedOrders().size());
    }

    @Test
    public void aProductTappedWhileTheSaleIsSavedGoesIntoTheNextBasket() {
        // The warning sum of 5 lies below the two breads' 6.40.
        sql.getWritableDatabase().execSQL("insert into Setting (name, value) values ('basket_warning_sum', '5')");
        start();
        tapProduct("Brot");
        tapProduct("Brot");
        payCash("10");
        tap(R.id.btnFinishBuy);
        // Saft is tapped while the first sale is still finishing, and the dialog shown next is
        // answered with the negative button.
        tapProduct("Saft");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.findViewById(R.id.btnFinishBuy).isEnabled());
        activity.finish();
        // After a restart, the first sale is finished with the positive answer, and the juice
        // tapped during the save makes up the next basket at 2.50.
        start();
        tap(R.id.btnFinishBuy);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> savedOrders().size() == 1 && info().contains("2,50"));
    }

    @Test
    public void directPayIsTakenBackByALongClickAndPaymentsAreFlushed() {
        start();
        tapProduct("Brot");
        LinearLayout payButtons = activity.findViewById(R.id.payButtons);
        // The third button from the end of payButtons is the 10 cash button, so two clicks pay
        // 20.00.
        View ten = payButtons.getChildAt(payButtons.getChildCount() - 3);
        ten.performClick();
        ten.performClick();
        settle(() -> info().contains("Bar: 20,00"));
        // A long click takes one 10.00 back.
        ten.performLongClick();
        settle(() -> info().contains("Bar: 10,00"));
        // Flushing payments removes every cash entry from the info.
        tap(R.id.btnFlushPayments);
        assertFalse(info(), info().contains("Bar"));
    }

    @Test
    public void percentageAndNumpadVouchersLowerTheTotal() {
        start();
        tapProduct("Saft");
        tapProduct("Brot");
        type("RABATT10");
        tap(R.id.btnCode);
        // 5.70 less 10 % is 5.13.
        settle(() -> info().contains("5,13"));
        type("RABATT10");
        tap(R.id.btnCode);
        // A second percentage voucher in the same basket is refused with errorVoucherInBasket.
        assertEquals(activity.getString(R.string.errorVoucherInBasket), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        type("2");
        tap(R.id.btnNumpadVoucher);
        // Entering 2 as a numpad voucher takes 2.00 off, leaving 3.13.
        settle(() -> info().contains("3,13"));
        payCash("5");
        assertEquals(3.13, finishAndWaitForSave(1).getTotal(), 0.001);
    }

    @Test
    public void aLoyaltyCardIsAppliedAndCollectsTheSalesCoins() {
        // The coins before the sale are read so that the gain can be checked.
        int before = LoyaltyCardApi.getInstance().getCard("4711").get("availableCoins").getAsInt();
        start();
        tapProduct("Brot");
        tapProduct("Brot");
        type("4711");
        tap(R.id.btnCode);
        // The positive answer applies the card to the basket.
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> ((TextView) activity.findViewById(R.id.loyaltyCardRow)).getText().toString().startsWith("Karte 4711"));
        tap(R.id.loyaltyCardRow);
        // Tapping the card row opens a dialog titled Code, which is dismissed unused.
        assertEquals("Code", shadowOf(latest()).getTitle().toString());
        latest().dismiss();
        payCash("10");
        finishAndWaitForSave(1);
        // Once the 6.40 sale is saved, the card must show exactly 6 coins more.
        settle(() -> LoyaltyCardApi.getInstance().getCard("4711").get("availableCoins").getAsInt() == before + 6);
    }

    private void payEc() {
        // Chooses the card payment and finishes, then waits for the payment's dialog to show; the
        // caller answers it.
        tap(R.id.btnPaySuitableEC);
        tap(R.id.btnFinishBuy);
        settle(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ecSaleConfirmedAtTheTerminalIsSavedAndAFailedSaveIsRefunded() throws Exception {
        start();
        tapProduct("Saft");
        payEc();
        // Confirming the dialog approves the card payment, and the sale is saved with payment type
        // 10 and an approved transaction.
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> savedOrders().size() == 1);
        ProductorderPaymenttype payment = sql.select(ProductorderPaymenttype.class).get(0);
        assertEquals(10, payment.getPaymenttype_id());
        assertEquals(Paymentservicetransaction.STATE_APPROVED, DatabaseUtils.longForQuery(sql.getReadableDatabase(),
                "select state from Paymentservicetransaction where codeinternal = ?", new String[]{payment.getPaymenttransactioncode()}));

        // With ready false the second card sale cannot be saved, so the app offers to refund the
        // approved payment.
        SigningApiServer server = useTse(false);
        activity.finish();
        start();
        tapProduct("Saft");
        payEc();
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> ShadowAlertDialog.getLatestDialog().isShowing() && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().equals("EC-Erstattung"));
        // The refund is confirmed through the dialogs titled EC-Erstattung until it reports
        // success, and the failed sale is never stored.
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().equals("EC-Erstattung")
                && ShadowAlertDialog.getLatestDialog().isShowing() && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("erstatten"));
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Erstattung dieser Transaktion war erfolgreich"));
        assertEquals(1, savedOrders().size());
        server.stop();
    }

    @Test
    public void aCardPaymentCancelledWhileItWaitsIsNotSaved() {
        prefs.getPreferences().edit().putBoolean(WicashPreferencesRepository.PREF_SHOW_CANCEL_PAYMENT_BUTTON, true).commit();
        start();
        tapProduct("Saft");
        payEc();
        // Cancel is pressed while the payment waits and is then confirmed. The app reports the
        // cancellation, hides the button and saves nothing.
        tap(R.id.btnCancelPayment);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Zahlung abgebrochen", shadowOf(latest()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancelPayment).getVisibility());
        assertTrue(savedOrders().isEmpty());
    }

    @Test
    public void anUnconfirmedEcTransactionIsRecoveredBeforeTheNextCardPayment() {
        start();
        tapProduct("Saft");
        payEc();
        // Dismissing the card dialog without an answer leaves the transaction unconfirmed.
        ShadowAlertDialog.getLatestDialog().dismiss();
        // The next card payment first asks, in the EC-Zahlung klären dialog, to settle the open
        // transaction.
        tap(R.id.btnPaySuitableEC);
        settle(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().equals("EC-Zahlung klären"));
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The two positive answers resolve it as approved, leaving no unconfirmed transaction.
        assertNull(new PaymentServiceProviderRepository(sql, prefs).getUnconfirmedTransaction());
        assertEquals(Paymentservicetransaction.STATE_APPROVED, DatabaseUtils.longForQuery(sql.getReadableDatabase(), "select state from Paymentservicetransaction order by id", null));
        // The last answer goes on with the sale, which is then saved.
        answer(DialogInterface.BUTTON_POSITIVE);
        settle(() -> savedOrders().size() == 1);
    }

    @Test
    public void aSecondScreenAcceptedAfterTheDialogReceivesTheBasket() {
        start();
        List<String> received = new ArrayList<>();
        NearbyInterface screen = new NearbyInterface(app);
        screen.addCallback(new NearbyEndpointCallback() {
            @Override
            public void requestedConnection(String endpoint, String endpointType, String authName, Boolean incoming) {
                // Accepts only the connection reported as not incoming.
                if (!incoming) {
                    screen.acceptConnection(endpoint);
                }
            }

            @Override
            public void receivedData(String endpoint, String data) {
                received.add(data);
            }
        });
        // The cash register shows a dialog for the connection, and accepting it lets the basket be
        // sent.
        screen.connectTo("wipos", "cashbox", "secondscreen");
        settle(() -> ShadowAlertDialog.getLatestDialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE);
        tapProduct("Brot");
        // The last message received must name the bread just tapped.
        settle(() -> !received.isEmpty() && received.get(received.size() - 1).contains("Brot"));
    }

    @Test
    public void theMenuOpensTheMaterialOrderDialog() {
        start();
        // The menu item must add the fragment under OrderInventoryFragment.FRAGTAG.
        shadowOf(activity).clickMenuItem(R.id.action_order_inventory);
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(OrderInventoryFragment.FRAGTAG) != null);
    }
}
