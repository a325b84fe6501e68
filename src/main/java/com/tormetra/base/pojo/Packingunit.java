/*
 * Sellable unit of a product under a business case type; its getters expose the ids, the name and
 * the base unit link.
 */
package com.tormetra.base.pojo;

public class Packingunit {

    private long id;
    private String name;
    private long product_id;
    private long businesscasetype_id;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getProduct_id() {
        return product_id;
    }

    public long getBusinesscasetype_id() {
        return businesscasetype_id;
    }

    /** The packing unit stock is kept in, and how many of it this one holds. */
    private Long baseunit_id;
    /**
     * Defaults to 1, so a row that leaves it unset counts as one base unit.
     */
    private double baseunitquantity = 1;

    public Long getBaseunit_id() {
        return baseunit_id;
    }

    public double getBaseunitquantity() {
        return baseunitquantity;
    }
}
