/*
 * Defines how the till drives a card payment provider: init receives a PSPInitParams carrying the
 * Android context, and checkout, refund and recovery each report their outcome through a callback
 * instead of a return value.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

/** A payment service provider: takes card payments, refunds them and settles interrupted ones. */
public interface IPaymentServiceProvider {

    enum PSPRefundResponseCodes {
        SUCCESS, FAILED, ERROR
    }

    interface RecoveryCallback {
        void onResult(boolean isRecovered, String errMsg);
    }

    interface CheckoutCallback {
        void onCheckoutDone(boolean approved, String errMsg);
    }

    void init(PSPInitParams params);

    String getServiceProviderTag();

    boolean isLoggedin();

    void checkout(PSPCheckoutParams params, CheckoutCallback callback);

    boolean needsCardForRefund();

    void refundPayment(PSPRefundParams params, PSPRefundResponseCallback callback);

    boolean supportsRecovery();

    /**
     * The recovery calls take a Context directly instead of relying on the one handed to init.
     */
    void checkRecovery(Context context, RecoveryCallback callback);

    void recovery(Context context, PSPRecoveryParams params, RecoveryCallback callback);
}
