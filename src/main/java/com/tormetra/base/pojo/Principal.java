/*
 * Principal row; customer_id is a boxed Long, so a principal without a customer record returns
 * null.
 */
package com.tormetra.base.pojo;

/** The shop's company; its address and tax number are on its customer record. */
public class Principal {

    private long id;
    private String name;
    private Long customer_id;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getCustomer_id() {
        return customer_id;
    }
}
