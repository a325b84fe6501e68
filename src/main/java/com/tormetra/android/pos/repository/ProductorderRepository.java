/*
 * Turns a basket into a stored sale. recalculate derives discounts, line prices, VAT, totals and
 * rounding; validate checks the lines and payments; saveOrderAndHandleFiscalisation can sign the
 * sale with a TSE before writing it. validate relies on the total that calculate sets, so it has
 * to follow prepareProductorderToSave or recalculate. Storing assigns the receipt number and ids
 * inside one SQLite transaction, so an order is written with all its lines and payments or not at
 * all. Amounts are rounded to two decimals, half up, at each step.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.fiscalisation.de.TSETransaction;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.base.poji.tse.ITSE;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productorderloyalty;
import com.tormetra.pos.calc.PosCalculationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;

import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Calculates, checks and stores the orders. */
@Singleton
public class ProductorderRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final SettingsDao settingsDao;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public ProductorderRepository(WiSQLiteOpenHelper sqlHelper, SettingsDao settingsDao, WicashPreferencesRepository preferencesRepository) {
        this.sqlHelper = sqlHelper;
        this.settingsDao = settingsDao;
        this.preferencesRepository = preferencesRepository;
    }

    private static double round(double value) {
        // Goes through BigDecimal.valueOf, which uses the double's shortest decimal string, so
        // 2.675 rounds to 2.68 rather than the 2.67 that the exact binary value would give.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The line's discount from its percentage (0 to 100). */
    public void calculateDiscount(Productorderitem item) throws PosCalculationException {
        Double percentage = item.getDiscountPercentage();
        if (percentage != null) {
            // A null percentage leaves the existing discount value untouched; an out-of-range
            // value aborts the calculation.
            if (percentage < 0 || percentage > 100) {
                throw new PosCalculationException("Rabatt außerhalb von 0 bis 100 %: " + percentage);
            }
            // The line amount is rounded before the percentage is applied, and the result is
            // rounded again: unit price 3.33, quantity 3 and 10 % give 9.99 and a discount of
            // 1.00.
            item.setDiscountvalue(round(round(item.getUnitprice() * item.getQuantity()) * percentage / 100));
        }
    }

    /**
     * Line amounts (unit price times quantity), the VAT they contain, the total of all lines
     * (a cancelled line and its cancelling line sum to zero) and the rounding amount: what the
     * total without rounding lines lies above the rounding step setting.
     */
    public void calculate(Productorder productorder) throws PosCalculationException {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal unrounded = BigDecimal.ZERO;
        for (Productorderitem item : productorder.getOrderItems()) {
            // A line without a unit price stops the whole calculation, and the lines before it
            // stay already updated.
            if (item.getUnitprice() == null) {
                throw new PosCalculationException("Kein Preis für " + item.getProductname());
            }
            item.setPrice(round(item.getUnitprice() * item.getQuantity()));
            // Amount is price minus discount minus rounding value, with null parts counting as 0:
            // price 9.99 and discount 1.00 give 8.99.
            double amount = item.getPrice() - value(item.getDiscountvalue()) - value(item.getRoundingvalue());
            double vat = value(item.getVat());
            // VAT is taken out of a gross amount: 8.99 at 19 % gives 8.99 × 19 / 119 = 1.4354,
            // rounded to 1.44.
            item.setVatamount(round(amount * vat / (100 + vat)));
            // Line amounts are summed unrounded in BigDecimal and the total is rounded once at the
            // end.
            total = total.add(BigDecimal.valueOf(amount));
            // Rounding lines count toward the total but not toward the base of the rounding
            // amount, so a recalculation does not round an already rounded sum again.
            if (!item.isRoundingItem()) {
                unrounded = unrounded.add(BigDecimal.valueOf(amount));
            }
        }
        productorder.setTotal(round(total.doubleValue()));
        Double step = settingsDao.getBasketRoundingStep();
        // No step, or an unrounded sum of 0 or less, gives 0; otherwise the remainder modulo the
        // step, e.g. 12.37 with step 0.05 gives 0.02.
        double rounding = step == null || unrounded.signum() <= 0 ? 0 : round(unrounded.remainder(BigDecimal.valueOf(step)).doubleValue());
        // A zero rounding is stored as null, not as 0.
        productorder.setRoundingAmount(rounding == 0 ? null : rounding);
    }

    private static double value(Double value) {
        return value == null ? 0 : value;
    }

    public void recalculate(Productorder productorder) throws PosCalculationException {
        // Discounts come first, because calculate subtracts the discount values they set.
        for (Productorderitem item : productorder.getOrderItems()) {
            calculateDiscount(item);
        }
        calculate(productorder);
    }

    /** Date, cashdesk, creator and the amounts of the order about to be saved. */
    public void prepareProductorderToSave(Productorder productorder) {
        // Created and delivery date share one timestamp.
        long now = DatetimeUtils.currentTimeMillisUTC();
        productorder.setCreated(now);
        productorder.setDeliverydate(now);
        productorder.setCashdesk_id(preferencesRepository.getCashdeskId());
        // A creator already set is kept; only a missing one is taken from the active user.
        if (productorder.getCreator_person_id() == null) {
            productorder.setCreator_person_id(CashpointOrderHolder.getInstance().getActiveUserId());
        }
        try {
            recalculate(productorder);
        } catch (PosCalculationException e) {
            // Calculation failures surface as an unchecked IllegalStateException with the same
            // message.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Rejects an order without lines, and a sale whose payments do not cover its total. */
    public void validate(Productorder productorder) {
        // A null total means calculate never ran, and it is rejected with the same message as an
        // empty order.
        if (productorder.getOrderItems().isEmpty() || productorder.getTotal() == null) {
            throw new IllegalStateException("Der Verkauf hat keine Positionen.");
        }
        // Receipt abortions skip the payment check.
        if (productorder.isReceiptAbortion()) {
            return;
        }
        double total = productorder.getTotal();
        Double given = productorder.getGivenAmount();
        // A positive total needs a given amount of at least the total, so total 8.99 with 5.00
        // given fails; a negative total needs only some payment; a zero total always passes.
        if (total > 0 ? given == null || given < total : total < 0 && !productorder.hasPayments()) {
            throw new IllegalStateException("Die Zahlungen decken die Summe von " + total + " nicht.");
        }
    }

    /**
     * With a TSE connection the sale is signed first; then the order gets the next receipt number
     * of its cashdesk and is stored with its lines and payments in one transaction.
     */
    public CompletableFuture<Productorder> saveOrderAndHandleFiscalisation(Productorder productorder, TSEServiceConnection tseServiceConnection) {
        if (tseServiceConnection == null) {
            // Without a TSE the store runs on the default async executor, and the sale carries no
            // signature fields.
            return CompletableFuture.supplyAsync(() -> store(productorder));
        }
        // The pinged TSE is used both to start a transaction when needed and to finish it.
        CompletableFuture<ITSE> tse = tseServiceConnection.ping();
        CompletableFuture<?> started = productorder.getTransactionFuture();
        // The order's own transaction future is reused; if it is missing or failed, a new
        // transaction is started on the pinged TSE.
        if (started == null || started.isCompletedExceptionally()) {
            started = tse.thenCompose(ITSE::startTransaction);
        }
        // Waits for both futures, then finishes the transaction with the process type and the
        // order's process data. finishTransaction returns a future, which the thenCompose unwraps.
        // A failure in ping, start or finish completes the returned future exceptionally, and
        // nothing is stored.
        return tse.thenCombine(started, (itse, transaction) -> itse.finishTransaction((TSETransaction) transaction,
                        CashpointDataByLawManager.PROCESS_TYPE, CashpointDataByLawManager.processData(productorder)))
                .thenCompose(finished -> finished)
                .thenApply(transaction -> store(sign(productorder, transaction)));
    }

    private static Productorder sign(Productorder productorder, TSETransaction transaction) {
        productorder.setTseserialnumber(transaction.getSerial());
        productorder.setTsetransactionnumber(transaction.getNumber());
        productorder.setTsesignaturecounter(transaction.getSignatureCounter());
        productorder.setTseprocesstype(transaction.getProcessType());
        productorder.setTseprocessdata(transaction.getProcessData());
        // The TSE start and end times are scaled by 1000 before they go into the order's time
        // fields.
        productorder.setTsestart(transaction.getTimeStart() * 1000);
        productorder.setTseend(transaction.getTimeEnd() * 1000);
        productorder.setTsesignature(transaction.getSignature());
        productorder.setTsetimeformat("utcTime");
        productorder.setTsesignaturealgorithm(transaction.getSignatureAlgorithm());
        productorder.setTsepublickey(transaction.getPublicKey());
        return productorder;
    }

    private Productorder store(Productorder productorder) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // On Android beginTransaction is exclusive, so two concurrent stores cannot read the
            // same maximum and hand out one receipt number twice.
            productorder.setReceiptnumber(nextReceiptnumber(db, productorder.getCashdesk_id()));
            // An existing receipt reference is kept; otherwise a random UUID string is assigned.
            if (productorder.getReceiptref() == null) {
                productorder.setReceiptref(UUID.randomUUID().toString());
            }
            sqlHelper.insertWithId(productorder, SyncUtils.nextId(sqlHelper));
            for (Productorderitem item : productorder.getOrderItems()) {
                // Lines and payments reference the order's id, which they read after the order
                // insert.
                item.setProductorder_id(productorder.getId());
                sqlHelper.insertWithId(item, SyncUtils.nextId(sqlHelper));
            }
            for (ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
                payment.setProductorder_id(productorder.getId());
                sqlHelper.insertWithId(payment, SyncUtils.nextId(sqlHelper));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return productorder;
    }

    private static long nextReceiptnumber(SQLiteDatabase db, Long cashdeskId) {
        try (Cursor cursor = db.rawQuery("select max(receiptnumber) from Productorder where cashdesk_id = ?", new String[]{String.valueOf(cashdeskId)})) {
            // The next number is one above the highest stored for the cashdesk, e.g. 42 after 41.
            return cursor.moveToFirst() ? cursor.getLong(0) + 1 : 1;
        }
    }

    public void saveLoyalty(Productorderloyalty productorderloyalty) {
        // Same rule as for payment transactions: id 0 means new and gets a fresh sync id, and any
        // other id goes through updateOrInsert.
        if (productorderloyalty.getId() == 0) {
            sqlHelper.insertWithId(productorderloyalty, SyncUtils.nextId(sqlHelper));
        } else {
            sqlHelper.updateOrInsert(productorderloyalty);
        }
    }

    /** Keeps the order's vouchers, with the error, for a later redemption. */
    public void saveProductordercoupons(Productorder productorder, String errorMessage) {
        for (Productorderitem item : productorder.getOrderItems()) {
            // Only voucher lines that are neither cancelled nor cancelling are kept, one
            // Productordercoupon row each with the same error text; the rows use the order's id,
            // so the order must be stored first.
            if (item.getVoucherid() != null && !item.is_canceled() && !item.isIs_cancelingitem()) {
                sqlHelper.getWritableDatabase().execSQL("insert into Productordercoupon (productorder_id, voucherid, vouchercode, lasterror) values (?, ?, ?, ?)",
                        new Object[]{productorder.getId(), item.getVoucherid(), item.getVouchercode(), errorMessage});
            }
        }
    }

    public Productorder getFirstProductorder() {
        // The order with the lowest id, or null when the table is empty.
        List<Productorder> orders = sqlHelper.select(Productorder.class, "id = (select min(id) from Productorder)", (String[]) null);
        return orders.isEmpty() ? null : orders.get(0);
    }
}
