package com.tormetra.android.pos.payment;

import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.ProductorderPaymenttype;

public class PSPRecoveryParams {

    private final ProductorderPaymenttype productorderPaymenttype;
    private final Paymentservicetransaction paymentservicetransaction;

    public PSPRecoveryParams(ProductorderPaymenttype productorderPaymenttype, Paymentservicetransaction paymentservicetransaction) {
        this.productorderPaymenttype = productorderPaymenttype;
        this.paymentservicetransaction = paymentservicetransaction;
    }

    public ProductorderPaymenttype getProductorderPaymenttype() {
        return productorderPaymenttype;
    }

    public Paymentservicetransaction getPaymentservicetransaction() {
        return paymentservicetransaction;
    }
}
