package com.tormetra.base.pojo;

public class Packingunit {

    private long id;
    private String name;
    private long product_id;
    private long businesscasetype_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public long getBusinesscasetype_id() {
        return businesscasetype_id;
    }

    public void setBusinesscasetype_id(long businesscasetype_id) {
        this.businesscasetype_id = businesscasetype_id;
    }

    /** The packing unit stock is kept in, and how many of it this one holds. */
    private Long baseunit_id;
    private double baseunitquantity = 1;

    public Long getBaseunit_id() {
        return baseunit_id;
    }

    public double getBaseunitquantity() {
        return baseunitquantity;
    }
}
