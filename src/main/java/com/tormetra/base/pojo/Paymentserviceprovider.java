/*
 * Provider row with an optional principal link that is null when absent, and a type_id for which
 * TYPE_DEFAULT is one possible value.
 */
package com.tormetra.base.pojo;

public class Paymentserviceprovider {

    /** The type of the external card terminal that the cashier operates. */
    public static final long TYPE_DEFAULT = 1;

    private long id;
    private Long principal_id;
    private long type_id;
    private String name;

    public long getId() {
        return id;
    }

    public Long getPrincipal_id() {
        return principal_id;
    }

    public long getType_id() {
        return type_id;
    }
}
