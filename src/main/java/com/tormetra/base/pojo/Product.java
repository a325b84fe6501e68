/*
 * Product row whose name and VAT rate are readable, while the id has no getter.
 */
package com.tormetra.base.pojo;

public class Product {

    private long id;
    private String name;
    /** VAT rate in percent. */
    private double vat;

    public String getName() {
        return name;
    }

    public double getVat() {
        return vat;
    }
}
