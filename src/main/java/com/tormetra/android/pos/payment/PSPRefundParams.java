/*
 * Input to refundPayment; the provider reads back the order payment being refunded through
 * getProductorderPaymenttype.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.ProductorderPaymenttype;

public class PSPRefundParams {

    /**
     * The order payment record to reverse, final and set once for each refund request.
     */
    private final ProductorderPaymenttype productorderPaymenttype;

    public PSPRefundParams(Context context, Long principalId, Paymentserviceprovider paymentserviceprovider, ProductorderPaymenttype productorderPaymenttype,
                           long actionOnRefundFailed, String reference, boolean showDialog, String checkoutProcessId) {
        this.productorderPaymenttype = productorderPaymenttype;
    }

    public ProductorderPaymenttype getProductorderPaymenttype() {
        return productorderPaymenttype;
    }
}
