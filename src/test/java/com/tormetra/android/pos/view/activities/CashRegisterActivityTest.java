package com.tormetra.android.pos.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.IBinder;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.android.pos.R;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import dagger.hilt.android.EntryPointAccessors;

/** The cash register screen over a small shop: juice 2.50, bread 3.20 (offer 2.90), a voucher unit. */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WiSQLiteOpenHelper sql;
    private WicashPreferencesRepository prefs;
    private CashRegisterActivity activity;
    private NearbyInterface cashbox;

    @Before
    public void setUp() {
        CashpointDataByLawManager.LawEntryPoint deps = EntryPointAccessors.fromApplication(app, CashpointDataByLawManager.LawEntryPoint.class);
        sql = deps.sqlHelper();
        prefs = deps.prefRepo();
        SQLiteDatabase db = sql.getWritableDatabase();
        db.execSQL("insert into Booth (id, name, principal_id, location_id, pricecategory_id, stock, active) values (1, 'Hofladen', 1, 1, 1, 0, 1)");
        db.execSQL("insert into Boothconfig (booth_id, noncashpayment) values (1, 1)");
        db.execSQL("insert into Product (id, name, vat) values (1, 'Apfelsaft', 19), (2, 'Brot', 7), (3, 'Gutschein', 0)");
        db.execSQL("insert into Packingunit (id, name, product_id, businesscasetype_id) values (10, 'Flasche', 1, 1), (20, 'Laib', 2, 1), (90, 'Gutschein', 3, 2)");
        db.execSQL("insert into Packingunitprice (packingunit_id, pricecategory_id, price) values (10, 1, 2.5), (20, 1, 3.2)");
        db.execSQL("insert into Productviewgroupitem (id, packingunit_id, label) values (1, 10, 'Saft'), (2, 20, 'Brot'), (3, 90, 'Gutschein')");
        db.execSQL("insert into Paymenttype (id, name, description) values (1, 'Bar', 'Bar'), (8, 'Gutschein', 'Gutschein'), (10, 'EC', 'EC-Karte'), (11, 'Storno', 'Storno')");
        db.execSQL("insert into Paymentserviceprovider (id, principal_id, type_id, name) values (1, 1, 1, 'Terminal')");
        db.execSQL("insert into Setting (name, value) values ('multipurpose_voucher_packingunit', '90')");
        prefs.getPreferences().edit().putLong(WicashPreferencesRepository.PREF_BOOTH_ID, 1).putLong(WicashPreferencesRepository.PREF_PRICECATEGORY_ID, 1)
                .putLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 3).putString(WicashPreferencesRepository.PREF_PAYMENT_SERVICE_PROVIDER, "1").commit();
        CashpointOrderHolder.getInstance().setProductorder(null);
        CashpointOrderHolder.getInstance().setActiveUserId(7);
        IBinder binder = Robolectric.setupService(NearbyService.class).onBind(null);
        cashbox = ((NearbyService.NearbyBinder) binder).getInterface();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NearbyService.class), binder);
    }

    private void start() {
        ActivityController<CashRegisterActivity> controller = Robolectric.buildActivity(CashRegisterActivity.class).setup();
        activity = controller.get();
        settle(() -> true);
    }

    /** Runs the main looper until the condition holds; the basket's flows run partly on other threads. */
    private static void settle(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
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
        fail("condition not reached");
    }

    private void tapProduct(String label) {
        LinearLayout products = activity.findViewById(R.id.productButtons);
        for (int i = 0; i < products.getChildCount(); i++) {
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

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.inputField)).setText(text);
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.basketInfo)).getText().toString();
    }

    private static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        settle(() -> true);
        return dialog;
    }

    private List<Productorder> savedOrders() {
        return sql.select(Productorder.class);
    }

    @Test
    public void cashSaleFromProductButtonsIsSavedAndTheBasketFlushed() {
        start();
        tapProduct("Saft");
        tapProduct("Saft");
        tapProduct("Brot");
        assertTrue(info(), info().contains("8,20"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnFinishBuy).getVisibility());
        type("10");
        tap(R.id.btnNumpadCash);
        assertTrue(info(), info().contains("Rückgeld: 1,80"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFinishBuy).getVisibility());
        tap(R.id.btnFinishBuy);
        settle(() -> savedOrders().size() == 1 && CashpointOrderHolder.getInstance().getProductorder().isEmpty());
        Productorder saved = savedOrders().get(0);
        assertEquals(Long.valueOf(1), saved.getReceiptnumber());
        assertEquals(8.2, saved.getTotal(), 0.001);
    }

    @Test
    public void tooLittleGivenKeepsFinishHiddenAndCancellingSavesACancellation() {
        start();
        tapProduct("Brot");
        type("2");
        tap(R.id.btnNumpadCash);
        assertEquals(View.GONE, activity.findViewById(R.id.btnFinishBuy).getVisibility());
        tap(R.id.btnFlushBasket);
        settle(() -> savedOrders().size() == 1);
        Productorder cancellation = savedOrders().get(0);
        assertTrue(cancellation.isReceiptAbortion());
        assertEquals(0.0, cancellation.getTotal(), 0.001);
    }
}
