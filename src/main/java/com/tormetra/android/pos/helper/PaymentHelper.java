/*
 * Edits an order's payment lines in place. It adds to or replaces the amount of a payment type,
 * drops the other types, and reports whether other types or unrefunded card payments exist.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.base.pojo.Paymenttype;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import javax.inject.Inject;

public class PaymentHelper {

    @Inject
    public PaymentHelper() {
    }

    /**
     * A confirmed amount replaces the payment of the type; an unconfirmed one is added to it (a
     * negative one taken off; a payment that falls to zero that way is removed).
     */
    public void handlePayment(Productorder productorder, long paymenttypeId, Double amount, boolean isConfirmed) {
        ProductorderPaymenttype payment = null;
        // The loop does not stop at a match, so with several lines of one type the last one is
        // used.
        for (ProductorderPaymenttype p : productorder.getProductorderpayments()) {
            if (p.getPaymenttype_id() == paymenttypeId) {
                payment = p;
            }
        }
        if (payment == null) {
            // A new line starts at 0.0, so an unconfirmed amount adds to zero.
            payment = new ProductorderPaymenttype();
            payment.setPaymenttype_id(paymenttypeId);
            payment.setGiven(0.0);
            productorder.getProductorderpayments().add(payment);
        }
        // Example: given 10.00 plus an unconfirmed 5.50 gives 15.50, while a confirmed 5.50 gives
        // 5.50.
        double given = isConfirmed || payment.getGiven() == null ? amount : payment.getGiven() + amount;
        // Rounded to cents. Example: 0.1 + 0.2 = 0.30000000000000004 is stored as 0.3.
        payment.setGiven(Math.round(given * 100) / 100.0);
        // Removal needs an unconfirmed negative amount with an unrounded sum at or below 0, e.g.
        // 3.00 minus 3.00. A confirmed 0 keeps the line.
        if (!isConfirmed && amount < 0 && given <= 0) {
            productorder.getProductorderpayments().remove(payment);
        }
    }

    public boolean hasOtherPayments(Productorder productorder, long paymenttypeId) {
        for (ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
            if (payment.getPaymenttype_id() != paymenttypeId) {
                return true;
            }
        }
        return false;
    }

    public void removeOtherPayments(Productorder productorder, long paymenttypeId) {
        productorder.getProductorderpayments().removeIf(payment -> payment.getPaymenttype_id() != paymenttypeId);
    }

    /** True when a card was charged for the order and not refunded yet. */
    public boolean needRefundOnSaveError(Productorder productorder) {
        for (ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
            // Any non-cash line with a transaction code and no refund status counts.
            if (payment.getPaymenttype_id() != Paymenttype.CASH && payment.getPaymenttransactioncode() != null && payment.getRefundstatus() == null) {
                return true;
            }
        }
        return false;
    }
}
