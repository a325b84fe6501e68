package com.tormetra.android.pos;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.fiscalisation.de.TSEException;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.helper.PaymentHelper;
import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.repository.*;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import dagger.hilt.android.EntryPointAccessors;
import java9.util.concurrent.CompletableFuture;
import tse.SigningApiServer;

/** A small shop: juice by the bottle (1.49) and the crate of six (8.00), bread on offer (2.50). */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SigningApiServer server;
    private WiSQLiteOpenHelper sql;
    private WicashPreferencesRepository prefs;
    private BasketRepository basket;
    private ProductorderRepository orders;
    private ProductviewRepository productview;
    private DataManager dataManager;
    private final PaymentHelper payments = new PaymentHelper();

    @Before
    public void setUp() {
        CashpointDataByLawManager.LawEntryPoint deps = EntryPointAccessors.fromApplication(app, CashpointDataByLawManager.LawEntryPoint.class);
        sql = deps.sqlHelper();
        SQLiteDatabase db = sql.getWritableDatabase();
        db.execSQL("insert into Product (id, name, vat) values (1, 'Apfelsaft', 19), (2, 'Brot', 7)");
        db.execSQL("insert into Packingunit (id, name, product_id, baseunit_id, baseunitquantity) values (10, 'Flasche', 1, null, 1), (11, 'Kiste', 1, 10, 6), (20, 'Laib', 2, null, 1), (30, 'Rundung', 0, null, 1), (40, 'Neu', 1, null, 1)");
        db.execSQL("insert into Packingunitprice (packingunit_id, pricecategory_id, price) values (10, 1, 1.49), (10, 2, 9.99), (11, 1, 8.0), (20, 1, 3.2)");
        db.execSQL("insert into Offer (id, description, packingunit_id, price, validfrom, validtil) values (7, 'Brot des Tages', 20, 2.5, 0, ?)", new Object[]{Long.MAX_VALUE});
        db.execSQL("insert into Productviewgroupitem (id, packingunit_id, label) values (1, 10, 'Saft'), (2, 11, 'Kiste Saft'), (3, 20, 'Brot'), (4, 30, 'Rundung'), (5, 40, 'Neu')");
        db.execSQL("insert into Setting (name, value) values ('basket_rounding_step', '0.05')");
        db.execSQL("insert into DeviceRegistration (nextid, idpoolend) values (1000, 1999)");
        db.execSQL("insert into LocationStock (location_id, packingunit_id, stock) values (5, 10, 100)");
        prefs = deps.prefRepo();
        prefs.getPreferences().edit().putLong(WicashPreferencesRepository.PREF_PRICECATEGORY_ID, 1)
                .putLong(WicashPreferencesRepository.PREF_CASHDESK_ID, 3).commit();
        PackingunitRepository packingunits = new PackingunitRepository(sql);
        basket = new BasketRepository();
        orders = new ProductorderRepository(sql, new SettingsDao(sql), prefs);
        productview = new ProductviewRepository(sql);
        dataManager = new DataManager(app, basket, orders, packingunits, new OfferRepository(sql), prefs);
        CashpointOrderHolder.getInstance().setProductorder(null);
        CashpointOrderHolder.getInstance().setActiveUserId(42);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void useTse(boolean ready) throws Exception {
        server = TseStandIn.use(app, prefs, ready);
    }

    /** Waits for the future, running the main looper, which delivers the service connection. */
    private static <T> T await(CompletableFuture<T> future) throws Exception {
        for (int i = 0; i < 500 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return future.get();
    }

    private Productorder add(double quantity, long... itemIds) {
        List<BasketItem> items = new ArrayList<>();
        for (long id : itemIds) {
            dataManager.addBasketItemToList(productview.getProductviewgroupitemById(id), quantity, null, null, null, null, null, null, null, 0, null, items);
        }
        dataManager.addProductToBasketSimple(false, items, null);
        return basket.getProductorder();
    }

    private long count(String sqlText, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        try (Cursor cursor = sql.getReadableDatabase().rawQuery(sqlText, strings)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void addingProductsComputesLinesTotalVatAndChange() {
        add(2, 1);
        Productorder order = add(1, 3);
        Productorderitem juice = order.getOrderItems().get(0);
        Productorderitem bread = order.getOrderItems().get(1);
        assertEquals(2.98, juice.getPrice(), 0.001);
        assertEquals(0.48, juice.getVatamount(), 0.001);
        assertEquals(2.5, bread.getUnitprice(), 0.001);
        assertEquals(Long.valueOf(7), bread.getOffer_id());
        assertEquals(0.16, bread.getVatamount(), 0.001);
        assertEquals(5.48, order.getTotal(), 0.001);
        assertEquals(Long.valueOf(42), order.getCreator_person_id());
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
        assertTrue(payments.hasOtherPayments(order, 10));
        assertFalse(payments.hasOtherPayments(order, 1));
        payments.removeOtherPayments(order, 10);
        payments.handlePayment(order, 10, 9.0, true);
        payments.handlePayment(order, 10, order.getTotal(), true);
        assertEquals(1, order.getPaymentitemcount());
        assertEquals(2.5, order.getGivenAmount(), 0.001);
        assertTrue(order.isNonCashPayment());
        payments.handlePayment(order, 10, -2.5, false);
        assertFalse(order.hasPayments());
    }

    @Test
    public void validationRejectsUncoveredAndEmptyOrders() {
        assertThrows(IllegalStateException.class, () -> orders.validate(basket.getProductorder()));
        Productorder order = add(1, 1, 3);
        payments.handlePayment(order, 1, 3.0, false);
        orders.prepareProductorderToSave(order);
        assertThrows(IllegalStateException.class, () -> orders.validate(order));
        payments.handlePayment(order, 1, 1.0, false);
        orders.validate(order);
    }

    @Test
    public void savingWithoutTseNumbersReceiptsAndStoresLinesAndPayments() throws Exception {
        for (long expected = 1; expected <= 2; expected++) {
            Productorder order = add(1, 1, 3);
            payments.handlePayment(order, 1, 5.0, true);
            orders.prepareProductorderToSave(order);
            orders.validate(order);
            Productorder saved = orders.saveOrderAndHandleFiscalisation(order, null).get();
            assertEquals(Long.valueOf(expected), saved.getReceiptnumber());
            assertEquals(2, count("select count(*) from Productorderitem where productorder_id = ?", saved.getId()));
            assertEquals(1, count("select count(*) from ProductorderPaymenttype where productorder_id = ? and given = 5", saved.getId()));
            basket.flushOrder(42L);
        }
        assertEquals(2, count("select count(*) from Productorder where cashdesk_id = 3 and total = 3.99"));
        assertEquals(1, orders.getFirstProductorder().getReceiptnumber().longValue());
    }

    @Test
    public void savingWithTseStoresItsSignature() throws Exception {
        useTse(true);
        Productorder order = add(1, 1, 3);
        long started = ((com.tormetra.android.pos.fiscalisation.de.TSETransaction) await(order.getTransactionFuture())).getNumber();
        // once the transaction runs, a removed line is cancelled
        dataManager.removeBasketItem(1, false, app);
        assertEquals(3, order.getOrderItems().size());
        assertEquals(1.49, order.getTotal(), 0.001);
        payments.handlePayment(order, 1, 2.0, true);
        orders.prepareProductorderToSave(order);
        orders.validate(order);
        Productorder saved = await(orders.saveOrderAndHandleFiscalisation(order, new TSEServiceConnection(app)));
        assertEquals(Long.valueOf(started), saved.getTsetransactionnumber());
        assertEquals(1, count("select count(*) from Productorder where tsetransactionnumber = ? and tsesignature is not null and tseprocessdata like 'Beleg^1.49_%'", started));
        String[] qr = saved.buildQRCodeString().split(";");
        assertEquals(String.valueOf(started), qr[4]);
        assertEquals(saved.getTsesignature(), qr[10]);
    }

    @Test
    public void failingTseFailsTheSavingAndStoresNothing() throws Exception {
        useTse(false);
        Productorder order = add(1, 1);
        payments.handlePayment(order, 1, 2.0, true);
        orders.prepareProductorderToSave(order);
        CompletableFuture<Productorder> saving = orders.saveOrderAndHandleFiscalisation(order, new TSEServiceConnection(app));
        ExecutionException failed = assertThrows(ExecutionException.class, () -> await(saving));
        assertTrue(failed.getCause() instanceof TSEException);
        assertEquals(0, count("select count(*) from Productorder"));
        assertEquals(0, count("select count(*) from Productorderitem"));
    }

    @Test
    public void stockIsReducedInTheBaseUnit() {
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
    public void cancellingTheBasketSavesATypeFiveOrderWithAllLinesCancelled() throws Exception {
        Productorder order = add(1, 1, 3);
        payments.handlePayment(order, 1, 10.0, false);
        order.setProductordertype_id(5L);
        orders.prepareProductorderToSave(order);
        order.clearPayment();
        payments.handlePayment(order, 11, 0D, false);
        new ProductorderHelper().basketLineCancellationForEntireOrder(order);
        orders.recalculate(order);
        Productorder saved = orders.saveOrderAndHandleFiscalisation(order, null).get();
        assertTrue(saved.isEmpty());
        assertEquals(0.0, saved.getTotal(), 0.001);
        assertEquals(1, count("select count(*) from Productorder where productordertype_id = 5"));
        assertEquals(2, count("select count(*) from Productorderitem where is_canceled = 1"));
        assertEquals(2, count("select count(*) from Productorderitem where is_cancelingitem = 1 and quantity = -1"));
        assertEquals(1, count("select count(*) from ProductorderPaymenttype where paymenttype_id = 11"));
    }

    @Test
    public void roundingLineIsAddedAndRemoved() {
        Productorder order = add(1, 1, 1, 3);
        assertEquals(5.48, order.getTotal(), 0.001);
        assertEquals(0.03, order.getRoundingAmount(), 0.001);
        com.tormetra.base.pojo.Productviewgroupitem rounding = productview.getProductviewgroupitemByPackingunitId(30L, false);
        rounding.setPackingunit(new PackingunitRepository(sql).getPackingunitById(30));
        dataManager.addRoundingItemToBasket(rounding, -order.getRoundingAmount(), null);
        assertEquals(5.45, order.getTotal(), 0.001);
        assertEquals(0.03, order.getRoundingAmount(), 0.001);
        assertEquals(3, order.getNotCanceledItemCount());
        dataManager.removeRoundingItem(3);
        assertEquals(5.48, order.getTotal(), 0.001);
        assertEquals(3, order.getOrderItems().size());
    }
}
