/*
 * Holds one order as a mutable bean: its type, cashdesk and receipt data, creation and delivery
 * times, order lines, payments, an optional loyalty record and the tse fields. The line and
 * payment lists are final and are handed out live, so callers change them in place. Derived values
 * are computed on each call: item count and emptiness come from the lines, the given amount and
 * change come from the payments against total, and card transactions are gathered from every
 * payment. buildQRCodeString joins the tse fields into one string.
 */
package com.tormetra.base.pojo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java9.util.concurrent.CompletableFuture;

/** The basket while it is open, the sale once it is saved. */
public class Productorder {

    /**
     * These are order type ids; a new order defaults to TYPE_SALE, and isReceiptAbortion compares
     * against TYPE_RECEIPT_ABORTION.
     */
    public static final long TYPE_SALE = 1;
    public static final long TYPE_RECEIPT_ABORTION = 5;

    private long id;
    /**
     * Boxed, so an order not yet bound to a cashdesk or receipt number can hold null.
     */
    private Long cashdesk_id;
    private Long receiptnumber;
    private String receiptref;
    private long created;
    private long deliverydate;
    private Long creator_person_id;
    private long productordertype_id = TYPE_SALE;
    /**
     * While total is null, getChange returns 0.0 instead of computing anything.
     */
    private Double total;
    private Double roundingAmount;
    private String tseserialnumber;
    /**
     * All tse fields are filled through setters; a non-null tsetransactionnumber is the only
     * condition buildQRCodeString checks before building.
     */
    private Long tsetransactionnumber;
    private Long tsesignaturecounter;
    private String tseprocesstype;
    private String tseprocessdata;
    private long tsestart;
    private long tseend;
    private String tsesignature;
    private String tsepublickey;
    private String tsesignaturealgorithm;
    private String tsetimeformat;
    private String checkoutProcessId;
    /**
     * Both lists are created with the order and returned as the same instances, so they are never
     * null, and clearPayment empties the one every caller already holds.
     */
    private final List<Productorderitem> orderItems = new ArrayList<>();
    private final List<ProductorderPaymenttype> productorderpayments = new ArrayList<>();
    private Productorderloyalty productorderloyalty;
    private CompletableFuture<?> transactionFuture;
    /**
     * Both are held as Object, so callers cast them back to whatever type they stored.
     */
    private Object scuTransaction;
    private Object activeBasketVoucher;

    public long getId() {
        return id;
    }

    public Long getCashdesk_id() {
        return cashdesk_id;
    }

    public void setCashdesk_id(Long cashdesk_id) {
        this.cashdesk_id = cashdesk_id;
    }

    public Long getReceiptnumber() {
        return receiptnumber;
    }

    public void setReceiptnumber(Long receiptnumber) {
        this.receiptnumber = receiptnumber;
    }

    public String getReceiptref() {
        return receiptref;
    }

    public void setReceiptref(String receiptref) {
        this.receiptref = receiptref;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getDeliverydate() {
        return deliverydate;
    }

    public void setDeliverydate(long deliverydate) {
        this.deliverydate = deliverydate;
    }

    public Long getCreator_person_id() {
        return creator_person_id;
    }

    public void setCreator_person_id(Long creator_person_id) {
        this.creator_person_id = creator_person_id;
    }

    public void setProductordertype_id(long productordertypeId) {
        this.productordertype_id = productordertypeId;
    }

    /**
     * Only TYPE_RECEIPT_ABORTION matches; every other type id, including the default TYPE_SALE,
     * gives false.
     */
    public boolean isReceiptAbortion() {
        return productordertype_id == TYPE_RECEIPT_ABORTION;
    }

    public List<Productorderitem> getOrderItems() {
        return orderItems;
    }

    /** The same lines as getOrderItems. */
    public List<Productorderitem> getOrderitemList() {
        return orderItems;
    }

    /**
     * Counts lines that are not canceled, not canceling and not rounding lines; three sale lines
     * with one of them canceled, plus its canceling line and a rounding line, count 2.
     */
    public int getNotCanceledItemCount() {
        int count = 0;
        for (Productorderitem item : orderItems) {
            if (!item.is_canceled() && !item.isIs_cancelingitem() && !item.isRoundingItem()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Also true when only canceled, canceling or rounding lines remain, because it relies on
     * getNotCanceledItemCount.
     */
    public boolean isEmpty() {
        return getNotCanceledItemCount() == 0;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public Double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(Double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public List<ProductorderPaymenttype> getProductorderpayments() {
        return productorderpayments;
    }

    public boolean hasPayments() {
        return !productorderpayments.isEmpty();
    }

    public int getPaymentitemcount() {
        return productorderpayments.size();
    }

    /**
     * Empties the list in place, so a list obtained earlier from getProductorderpayments also
     * becomes empty and hasPayments turns false.
     */
    public void clearPayment() {
        productorderpayments.clear();
    }

    /** True when a payment is of another type than cash (paymenttype 1). */
    public boolean isNonCashPayment() {
        // Returns on the first payment that is not cash; with no payments the loop is skipped and
        // the result is false.
        for (ProductorderPaymenttype payment : productorderpayments) {
            if (payment.getPaymenttype_id() != Paymenttype.CASH) {
                return true;
            }
        }
        return false;
    }

    /** The sum of what was given, or null before any payment. */
    public Double getGivenAmount() {
        // Null rather than 0 marks that no payment exists yet; getChange turns this into 0.0.
        if (productorderpayments.isEmpty()) {
            return null;
        }
        double given = 0;
        for (ProductorderPaymenttype payment : productorderpayments) {
            // A payment whose given is null adds 0, so given values of 20.0 and null sum to 20.0.
            given += payment.getGiven() == null ? 0 : payment.getGiven();
        }
        return given;
    }

    public Double getChange() {
        Double given = getGivenAmount();
        // A missing payment or a missing total gives 0.0, never null.
        if (given == null || total == null) {
            return 0.0;
        }
        // Rounds the difference to cents: given 20.00 and total 17.456 give 2.544, which times 100
        // is 254.4, rounds to 254 and becomes 2.54. Underpayment gives a negative value.
        return Math.round((given - total) * 100) / 100.0;
    }

    public String getCheckoutProcessId() {
        return checkoutProcessId;
    }

    public void setCheckoutProcessId(String checkoutProcessId) {
        this.checkoutProcessId = checkoutProcessId;
    }

    public Productorderloyalty getProductorderloyalty() {
        return productorderloyalty;
    }

    public void setProductorderloyalty(Productorderloyalty productorderloyalty) {
        this.productorderloyalty = productorderloyalty;
    }

    /**
     * True when a line that is not canceled carries a voucherid and a voucherOrigin equal to the
     * argument. voucherOrigin is checked for null first, because comparing the Integer with an int
     * unboxes it and would throw on null.
     */
    public boolean hasItemsWithVoucherids(int voucherOrigin) {
        for (Productorderitem item : orderItems) {
            if (item.getVoucherid() != null && item.getVoucherOrigin() != null && item.getVoucherOrigin() == voucherOrigin && !item.is_canceled()) {
                return true;
            }
        }
        return false;
    }

    /** The card terminal transactions of all payments. */
    public List<Paymentservicetransaction> getPaymentservicetransactions() {
        // Builds a new list on each call, so adding to it leaves the payments unchanged;
        // transactions follow payment order, then each payment's own list order.
        List<Paymentservicetransaction> transactions = new ArrayList<>();
        for (ProductorderPaymenttype payment : productorderpayments) {
            transactions.addAll(payment.getPaymentservicetransactions());
        }
        return transactions;
    }

    public Paymentservicetransaction getPaymentservicetransaction(String uid) {
        // Returns the first transaction whose codeinternal equals uid. A null uid always gives
        // null, and a transaction with a null codeinternal never matches.
        for (Paymentservicetransaction transaction : getPaymentservicetransactions()) {
            if (uid != null && uid.equals(transaction.getCodeinternal())) {
                return transaction;
            }
        }
        return null;
    }

    public CompletableFuture<?> getTransactionFuture() {
        return transactionFuture;
    }

    public void setTransactionFuture(CompletableFuture<?> transactionFuture) {
        this.transactionFuture = transactionFuture;
    }

    public Object getScuTransaction() {
        return scuTransaction;
    }

    public Object getActiveBasketVoucher() {
        return activeBasketVoucher;
    }

    public void setActiveBasketVoucher(Object activeBasketVoucher) {
        this.activeBasketVoucher = activeBasketVoucher;
    }

    public String getTseserialnumber() {
        return tseserialnumber;
    }

    public void setTseserialnumber(String tseserialnumber) {
        this.tseserialnumber = tseserialnumber;
    }

    public Long getTsetransactionnumber() {
        return tsetransactionnumber;
    }

    public void setTsetransactionnumber(Long tsetransactionnumber) {
        this.tsetransactionnumber = tsetransactionnumber;
    }

    public Long getTsesignaturecounter() {
        return tsesignaturecounter;
    }

    public void setTsesignaturecounter(Long tsesignaturecounter) {
        this.tsesignaturecounter = tsesignaturecounter;
    }

    public String getTseprocesstype() {
        return tseprocesstype;
    }

    public void setTseprocesstype(String tseprocesstype) {
        this.tseprocesstype = tseprocesstype;
    }

    public String getTseprocessdata() {
        return tseprocessdata;
    }

    public void setTseprocessdata(String tseprocessdata) {
        this.tseprocessdata = tseprocessdata;
    }

    public long getTsestart() {
        return tsestart;
    }

    public void setTsestart(long tsestart) {
        this.tsestart = tsestart;
    }

    public long getTseend() {
        return tseend;
    }

    public void setTseend(long tseend) {
        this.tseend = tseend;
    }

    public String getTsesignature() {
        return tsesignature;
    }

    public void setTsesignature(String tsesignature) {
        this.tsesignature = tsesignature;
    }

    /**
     * The public key, algorithm and time format have setters only; in this class they are read
     * solely by buildQRCodeString.
     */
    public void setTsepublickey(String tsepublickey) {
        this.tsepublickey = tsepublickey;
    }

    public void setTsesignaturealgorithm(String tsesignaturealgorithm) {
        this.tsesignaturealgorithm = tsesignaturealgorithm;
    }

    public void setTsetimeformat(String tsetimeformat) {
        this.tsetimeformat = tsetimeformat;
    }

    /**
     * The receipt QR code of the KassenSichV: V0;serial;process type;process data;transaction
     * number;signature counter;start;end;signature algorithm;time format;signature;public key.
     * Null when the sale has no TSE transaction.
     */
    public String buildQRCodeString() {
        // Only the transaction number is checked; any other tse field that is null is written as
        // the text null, by String.join or String.valueOf.
        if (tsetransactionnumber == null) {
            return null;
        }
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe; UTC with a literal Z and Locale.ROOT turns tsestart 0 into
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The argument order sets the field order in the string; tsestart and tseend are taken as
        // epoch milliseconds by new Date.
        return String.join(";", "V0", tseserialnumber, tseprocesstype, tseprocessdata, String.valueOf(tsetransactionnumber),
                String.valueOf(tsesignaturecounter), format.format(new Date(tsestart)), format.format(new Date(tseend)),
                tsesignaturealgorithm, tsetimeformat, tsesignature, tsepublickey);
    }
}
