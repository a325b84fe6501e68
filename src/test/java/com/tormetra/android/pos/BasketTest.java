/*
 * Exercises basket arithmetic, payments, stock and rounding against the app's SQLite schema, which
 * setUp fills by hand. The repositories are built directly over the same helper, and DataManager
 * joins them. Each test adds lines through add, then checks the order BasketRepository holds or
 * the rows left in the database.
 */
package com.tormetra.android.pos;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.helper.PaymentHelper;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.repository.*;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productviewgroupitem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dagger.hilt.android.EntryPointAccessors;

/** A small shop: juice by the bottle (1.49) and the crate of six (8.00), bread on offer (2.50). */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WiSQLiteOpenHelper sql;
    private BasketRepository basket;
    private ProductviewRepository productview;
    private DataManager dataManager;
    private final PaymentHelper payments = new PaymentHelper();

    @Before
    public void setUp() {
        // The helper and preferences come from the Hilt entry point, so the rows written here land
        // in the same database the injected code uses.
        CashpointDataByLawManager.LawEntryPoint deps = EntryPointAccessors.fromApplication(app, CashpointDataByLawManager.LawEntryPoint.class);
        sql = deps.sqlHelper();
        SQLiteDatabase db = sql.getWritableDatabase();
        db.execSQL("insert into Product (id, name, vat) values (1, 'Apfelsaft', 19), (2, 'Brot', 7)");
        // Unit 11 is a crate of 6 of unit 10. Unit 30 has no product and serves as the rounding
        // line. Unit 40 has no price row.
        db.execSQL("insert into Packingunit (id, name, product_id, baseunit_id, baseunitquantity) values (10, 'Flasche', 1, null, 1), (11, 'Kiste', 1, 10, 6), (20, 'Laib', 2, null, 1), (30, 'Rundung', 0, null, 1), (40, 'Neu', 1, null, 1)");
        // Price category 1 is the one set in the preferences below, so the 9.99 row in category 2
        // does not apply.
        db.execSQL("insert into Packingunitprice (packingunit_id, pricecategory_id, price) values (10, 1, 1.49), (10, 2, 9.99), (11, 1, 8.0), (20, 1, 3.2)");
        // The offer runs from 0 to Long.MAX_VALUE, so it holds at any clock time and bread sells
        // at 2.50 instead of 3.20.
        db.execSQL("insert into Offer (id, description, packingunit_id, price, validfrom, validtil) values (7, 'Brot des Tages', 20, 2.5, 0, ?)", new Object[]{Long.MAX_VALUE});
        db.execSQL("insert into Productviewgroupitem (id, packingunit_id, label) values (1, 10, 'Saft'), (2, 11, 'Kiste Saft'), (3, 20, 'Brot'), (4, 30, 'Rundung'), (5, 40, 'Neu')");
        db.execSQL("insert into Setting (name, value) values ('basket_rounding_step', '0.05')");
        db.execSQL("insert into DeviceRegistration (nextid, idpoolend) values (1000, 1999)");
        db.execSQL("insert into LocationStock (location_id, packingunit_id, stock) values (5, 10, 100)");
        WicashPreferencesRepository prefs = deps.prefRepo();
        prefs.getPreferences().edit().putLong(WicashPreferencesRepository.PREF_PRICECATEGORY_ID, 1)
                .putLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 3).commit();
        PackingunitRepository packingunits = new PackingunitRepository(sql);
        basket = new BasketRepository();
        ProductorderRepository orders = new ProductorderRepository(sql, new SettingsDao(sql), prefs);
        productview = new ProductviewRepository(sql);
        dataManager = new DataManager(app, basket, orders, packingunits, new OfferRepository(sql), prefs);
        // The holder is a process-wide singleton, so an order left over from an earlier test is
        // dropped. User 42 becomes the creator of the next order.
        CashpointOrderHolder.getInstance().setProductorder(null);
        CashpointOrderHolder.getInstance().setActiveUserId(42);
    }

    /**
     * Builds one basket item per product view item id, all with the same quantity, and adds them
     * in a single call. The returned order is the basket's current one, which keeps growing across
     * calls within a test.
     */
    private Productorder add(double quantity, long... itemIds) {
        List<BasketItem> items = new ArrayList<>();
        for (long id : itemIds) {
            dataManager.addBasketItemToList(productview.getProductviewgroupitemById(id), quantity, null, null, null, null, null, null, null, 0, null, items);
        }
        dataManager.addProductToBasketSimple(false, items, null);
        return basket.getProductorder();
    }

    /**
     * Returns the first column of the first row, so the query must return a row.
     */
    private long count(String sqlText) {
        try (Cursor cursor = sql.getReadableDatabase().rawQuery(sqlText, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void addingProductsComputesLinesTotalVatAndChange() {
        // 2 × 1.49 = 2.98. The VAT is contained in the price: 2.98 × 19 / 119 = 0.4758, so 0.48.
        add(2, 1);
        Productorder order = add(1, 3);
        Productorderitem juice = order.getOrderItems().get(0);
        Productorderitem bread = order.getOrderItems().get(1);
        assertEquals(2.98, juice.getPrice(), 0.001);
        assertEquals(0.48, juice.getVatamount(), 0.001);
        assertEquals(2.5, bread.getUnitprice(), 0.001);
        assertEquals(Long.valueOf(7), bread.getOffer_id());
        // 2.50 × 7 / 107 = 0.1636, so 0.16.
        assertEquals(0.16, bread.getVatamount(), 0.001);
        assertEquals(5.48, order.getTotal(), 0.001);
        assertEquals(Long.valueOf(42), order.getCreator_person_id());
        // Two cash payments of 10 add up to 20, so the change is 20 − 5.48 = 14.52.
        payments.handlePayment(order, 1, 10.0, false);
        payments.handlePayment(order, 1, 10.0, false);
        assertEquals(14.52, order.getChange(), 0.001);
        // a packing unit without a price in the booth's category is refused, the basket stays
        assertThrows(IllegalStateException.class, () -> add(1, 5));
        assertEquals(2, order.getOrderItems().size());
        assertEquals(5.48, order.getTotal(), 0.001);
    }

    @Test
    public void paymentOfAnotherTypeIsDetectedAndReplaced() {
        Productorder order = add(1, 3);
        payments.handlePayment(order, 1, 5.0, false);
        // Cash (type 1) is on the order, so it counts as another payment for type 10 but not for
        // type 1.
        assertTrue(payments.hasOtherPayments(order, 10));
        assertFalse(payments.hasOtherPayments(order, 1));
        payments.removeOtherPayments(order, 10);
        // With the last flag true, the second call replaces the 9.0 rather than adding to it, so
        // one payment item of 2.50 remains.
        payments.handlePayment(order, 10, 9.0, true);
        payments.handlePayment(order, 10, order.getTotal(), true);
        assertEquals(1, order.getPaymentitemcount());
        assertEquals(2.5, order.getGivenAmount(), 0.001);
        assertTrue(order.isNonCashPayment());
        // A negative amount of the same size takes the payment out entirely.
        payments.handlePayment(order, 10, -2.5, false);
        assertFalse(order.hasPayments());
    }

    @Test
    public void stockIsReducedInTheBaseUnit() {
        // Two crates of six are 12 bottles. With the single bottle, 13 units leave the 100 in
        // stock at location 5, giving 87.
        Productorder order = add(2, 2);
        add(1, 1);
        LocationStockRepository stock = new LocationStockRepository(sql, new PackingunitRepository(sql));
        stock.initCurrentStockHash();
        for (Productorderitem item : order.getOrderItems()) {
            stock.reduceStockWithBaseunitConversion(item, 5);
        }
        assertEquals(87, count("select stock from LocationStock where location_id = 5 and packingunit_id = 10"));
    }

    @Test
    public void roundingLineIsAddedAndRemoved() {
        // Ids 1, 1 and 3 put in two juices and one bread: 1.49 + 1.49 + 2.50 = 5.48.
        Productorder order = add(1, 1, 1, 3);
        assertEquals(5.48, order.getTotal(), 0.001);
        // With a step of 0.05, 5.48 lies 0.03 above 5.45, the step below it.
        assertEquals(0.03, order.getRoundingAmount(), 0.001);
        Productviewgroupitem rounding = productview.getProductviewgroupitemByPackingunitId(30L, false);
        // Unit 30 is attached to the view item before it is added as the rounding line.
        rounding.setPackingunit(new PackingunitRepository(sql).getPackingunitById(30));
        dataManager.addRoundingItemToBasket(rounding, -order.getRoundingAmount(), null);
        assertEquals(5.45, order.getTotal(), 0.001);
        // The rounding amount stays 0.03 once the line is in, while the total shows 5.48 − 0.03 =
        // 5.45.
        assertEquals(0.03, order.getRoundingAmount(), 0.001);
        assertEquals(3, order.getNotCanceledItemCount());
        // Removing the rounding line brings the total back to 5.48.
        dataManager.removeRoundingItem(3);
        assertEquals(5.48, order.getTotal(), 0.001);
        assertEquals(3, order.getOrderItems().size());
    }
}
