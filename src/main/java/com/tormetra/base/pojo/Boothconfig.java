/*
 * Per-booth settings row; only the noncashpayment switch can be read, through its getter.
 */
package com.tormetra.base.pojo;

public class Boothconfig {

    private long id;
    private long booth_id;
    private boolean noncashpayment;

    public boolean isNoncashpayment() {
        return noncashpayment;
    }
}
