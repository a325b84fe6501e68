/*
 * Payment type row with an id, name and description; Productorder.isNonCashPayment compares
 * payment ids against CASH.
 */
package com.tormetra.base.pojo;

public class Paymenttype {

    /** The id of cash. */
    public static final long CASH = 1;

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    private String description;

    public String getDescription() {
        return description;
    }
}
