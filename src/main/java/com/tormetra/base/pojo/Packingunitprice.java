/*
 * Price row keyed by packingunit_id and pricecategory_id, of which only the price is readable.
 */
package com.tormetra.base.pojo;

/** The price of a packing unit in a price category. */
public class Packingunitprice {

    private long id;
    private long packingunit_id;
    private long pricecategory_id;
    private double price;

    public double getPrice() {
        return price;
    }
}
