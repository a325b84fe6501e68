package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.ProductorderPaymenttype;

public class PSPRefundParams {

    private final Context context;
    private final Long principalId;
    private final Paymentserviceprovider paymentserviceprovider;
    private final ProductorderPaymenttype productorderPaymenttype;
    private final long actionOnRefundFailed;
    private final String reference;
    private final boolean showDialog;
    private final String checkoutProcessId;

    public PSPRefundParams(Context context, Long principalId, Paymentserviceprovider paymentserviceprovider, ProductorderPaymenttype productorderPaymenttype,
                           long actionOnRefundFailed, String reference, boolean showDialog, String checkoutProcessId) {
        this.context = context;
        this.principalId = principalId;
        this.paymentserviceprovider = paymentserviceprovider;
        this.productorderPaymenttype = productorderPaymenttype;
        this.actionOnRefundFailed = actionOnRefundFailed;
        this.reference = reference;
        this.showDialog = showDialog;
        this.checkoutProcessId = checkoutProcessId;
    }

    public Paymentserviceprovider getPaymentserviceprovider() {
        return paymentserviceprovider;
    }

    public ProductorderPaymenttype getProductorderPaymenttype() {
        return productorderPaymenttype;
    }
}
