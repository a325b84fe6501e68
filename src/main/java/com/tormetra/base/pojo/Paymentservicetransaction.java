/*
 * Mutable card transaction row with a provider link, amount, creation time and codeinternal, the
 * key that Productorder.getPaymentservicetransaction matches a uid against. Its state holds one of
 * the STATE constants below.
 */
package com.tormetra.base.pojo;

/** One card payment or refund at the card terminal. */
public class Paymentservicetransaction {

    /**
     * These are the state ids stored in state; the field itself starts at 0, which matches none of
     * them until setState is called.
     */
    public static final long STATE_STARTED = 1;
    public static final long STATE_APPROVED = 2;
    public static final long STATE_DECLINED = 3;

    private long id;
    private String codeinternal;
    private long paymentserviceprovider_id;
    private double amount;
    private long state;
    private long created;

    public long getId() {
        return id;
    }

    public String getCodeinternal() {
        return codeinternal;
    }

    public void setCodeinternal(String codeinternal) {
        this.codeinternal = codeinternal;
    }

    public void setPaymentserviceprovider_id(long paymentserviceprovider_id) {
        this.paymentserviceprovider_id = paymentserviceprovider_id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setState(long state) {
        this.state = state;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
