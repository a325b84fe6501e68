/*
 * Tests the payment service provider that the repository chooses for the booth, through checkout
 * and refund, answering each dialog the provider shows by pressing a button of the latest
 * AlertDialog. Results arrive through callbacks and are caught in AtomicReference holders. The
 * transaction state is then read back from the Paymentservicetransaction table by the payment's
 * transaction code.
 */
package com.tormetra.android.pos.payment;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DefaultPaymentServiceProviderTest {

    private WiSQLiteOpenHelper sqlHelper;
    private PaymentServiceProviderRepository repository;
    private IPaymentServiceProvider provider;
    private Activity activity;

    @Before
    public void setUp() {
        sqlHelper = new WiSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // The table is created only if the schema lacks it. Booth 3 belongs to principal 20.
        db.execSQL("create table if not exists Booth (id integer primary key, principal_id integer)");
        db.execSQL("insert into Booth (id, principal_id) values (3, 20)");
        db.execSQL("insert into DeviceRegistration (nextid, idpoolend) values (1000, 1999)");
        // Provider 1 belongs to another principal, while provider 2 belongs to booth 3's
        // principal.
        db.execSQL("insert into Paymentserviceprovider (id, principal_id, type_id, name) values (1, 10, 1, 'fremd'), (2, 20, 1, 'Terminal')");
        WicashPreferencesRepository prefs = new WicashPreferencesRepository(RuntimeEnvironment.getApplication());
        prefs.getPreferences().edit().putLong(WicashPreferencesRepository.PREF_BOOTH_ID, 3)
                .putString(WicashPreferencesRepository.PREF_PAYMENT_SERVICE_PROVIDER, "1").commit();
        repository = new PaymentServiceProviderRepository(sqlHelper, prefs);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider = repository.getCurrentPaymentserviceproviderImpl();
        provider.init(new PSPInitParams(activity));
    }

    private static void answer(int button) {
        // Idling before the click lets the dialog appear, and idling after lets the click's
        // handlers and callbacks run.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ProductorderPaymenttype checkout(int button, AtomicReference<Boolean> approved) {
        ProductorderPaymenttype payment = new ProductorderPaymenttype();
        payment.setPaymenttype_id(10);
        payment.setGiven(12.5);
        // The callback only records the approval flag. Checkout also gives the payment its
        // transaction code, which the tests use to find its row.
        provider.checkout(new PSPCheckoutParams(null, repository.getCurrentPaymentserviceprovider(), payment, null, "Verkauf"),
                (ok, errMsg) -> approved.set(ok));
        answer(button);
        return payment;
    }

    @Test
    public void repositoryPicksTheProviderOfTheBoothsPrincipal() {
        assertEquals(2, repository.getCurrentPaymentserviceprovider().getId());
    }

    @Test
    public void declinedCheckoutIsRecorded() {
        AtomicReference<Boolean> approved = new AtomicReference<>();
        ProductorderPaymenttype payment = checkout(DialogInterface.BUTTON_NEGATIVE, approved);
        // The negative button declines the checkout: the callback gets false and the row is stored
        // as declined.
        assertFalse(approved.get());
        assertEquals(Paymentservicetransaction.STATE_DECLINED, DatabaseUtils.longForQuery(sqlHelper.getReadableDatabase(),
                "select state from Paymentservicetransaction where codeinternal = ?", new String[]{payment.getPaymenttransactioncode()}));
    }

    @Test
    public void refundNotConfirmedAnswersFailed() {
        // The positive button approves the sale first, so there is a transaction to refund.
        ProductorderPaymenttype payment = checkout(DialogInterface.BUTTON_POSITIVE, new AtomicReference<>());
        AtomicReference<String> error = new AtomicReference<>();
        PSPRefundResponseCallback callback = new PSPRefundResponseCallback() {
            @Override
            public void onSuccess(PSPRefundResponse response) {
            }

            @Override
            public void onError(PSPRefundResponse response) {
                error.set(response.getRefundStatus());
            }
        };
        PSPRefundParams params = new PSPRefundParams(activity, 20L, repository.getCurrentPaymentserviceprovider(), payment, 0, null, true, "p1");
        provider.refundPayment(params, callback);
        // Not confirming the refund dialog ends in onError, with a status that starts with FAILED.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(error.get().startsWith(IPaymentServiceProvider.PSPRefundResponseCodes.FAILED.toString()));
    }
}
