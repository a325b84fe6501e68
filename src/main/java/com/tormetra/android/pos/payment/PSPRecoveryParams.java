/*
 * Input to IPaymentServiceProvider.recovery, exposing the stored Paymentservicetransaction that
 * the provider works from.
 */
package com.tormetra.android.pos.payment;

import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.ProductorderPaymenttype;

public class PSPRecoveryParams {

    /**
     * Final and set once, so a provider cannot replace the transaction while recovery runs.
     */
    private final Paymentservicetransaction paymentservicetransaction;

    public PSPRecoveryParams(ProductorderPaymenttype productorderPaymenttype, Paymentservicetransaction paymentservicetransaction) {
        this.paymentservicetransaction = paymentservicetransaction;
    }

    public Paymentservicetransaction getPaymentservicetransaction() {
        return paymentservicetransaction;
    }
}
