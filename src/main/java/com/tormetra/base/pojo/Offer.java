/*
 * Offer row whose getters expose id, description and price; packingunit_id and the validity times
 * are stored but have no getters.
 */
package com.tormetra.base.pojo;

/** A special price of a packing unit between validfrom and validtil. */
public class Offer {

    private long id;
    private String description;
    private long packingunit_id;
    private double price;
    private long validfrom;
    private long validtil;

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }
}
