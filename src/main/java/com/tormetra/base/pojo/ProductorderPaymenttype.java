/*
 * One payment of an order, holding its paymenttype_id, the amount given, a transaction code, a
 * refund status and the card terminal transactions made for it. Productorder sums the given
 * amounts and collects the transaction lists across all payments.
 */
package com.tormetra.base.pojo;

import java.util.ArrayList;
import java.util.List;

public class ProductorderPaymenttype {

    private long id;
    private long productorder_id;
    private long paymenttype_id;
    /**
     * Boxed; a null given counts as 0 in Productorder.getGivenAmount.
     */
    private Double given;
    private String paymenttransactioncode;
    private String refundstatus;
    /**
     * Starts as an empty list that the getter returns live, so Productorder sees later additions;
     * the setter replaces the instance, and a null passed there makes
     * Productorder.getPaymentservicetransactions throw when it calls addAll.
     */
    private List<Paymentservicetransaction> paymentservicetransactions = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setProductorder_id(long productorder_id) {
        this.productorder_id = productorder_id;
    }

    public long getPaymenttype_id() {
        return paymenttype_id;
    }

    public void setPaymenttype_id(long paymenttype_id) {
        this.paymenttype_id = paymenttype_id;
    }

    public Double getGiven() {
        return given;
    }

    public void setGiven(Double given) {
        this.given = given;
    }

    public String getPaymenttransactioncode() {
        return paymenttransactioncode;
    }

    public void setPaymenttransactioncode(String paymenttransactioncode) {
        this.paymenttransactioncode = paymenttransactioncode;
    }

    public String getRefundstatus() {
        return refundstatus;
    }

    public void setRefundstatus(String refundstatus) {
        this.refundstatus = refundstatus;
    }

    public List<Paymentservicetransaction> getPaymentservicetransactions() {
        return paymentservicetransactions;
    }

    public void setPaymentservicetransactions(List<Paymentservicetransaction> paymentservicetransactions) {
        this.paymentservicetransactions = paymentservicetransactions;
    }


}
