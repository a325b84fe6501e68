/*
 * Bundles what a provider's checkout reads: the provider record, the order payment to charge and a
 * description. Extra text entries can be added through addInfo after construction.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import java.util.LinkedHashMap;
import java.util.Map;

public class PSPCheckoutParams {

    private final Paymentserviceprovider paymentserviceprovider;
    private final ProductorderPaymenttype payment;
    private final String description;
    /**
     * LinkedHashMap keeps entries in the order addInfo put them; a repeated key replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> infos = new LinkedHashMap<>();

    public PSPCheckoutParams(Context context, Paymentserviceprovider paymentserviceprovider, ProductorderPaymenttype payment, String reference, String description) {
        this.paymentserviceprovider = paymentserviceprovider;
        this.payment = payment;
        this.description = description;
    }

    public void addInfo(String key, String value) {
        infos.put(key, value);
    }

    public Paymentserviceprovider getPaymentserviceprovider() {
        return paymentserviceprovider;
    }

    public ProductorderPaymenttype getPayment() {
        return payment;
    }

    public String getDescription() {
        return description;
    }
}
