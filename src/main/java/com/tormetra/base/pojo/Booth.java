/*
 * Booth row with an id, a name, optional principal, location and price category links, and stock
 * and active flags.
 */
package com.tormetra.base.pojo;

public class Booth {

    private long id;
    private String name;
    /**
     * The links are boxed Long, so an absent one reads as null; the flags default to false.
     */
    private Long principal_id;
    private Long location_id;
    private Long pricecategory_id;
    private boolean stock;
    private boolean active;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getPrincipal_id() {
        return principal_id;
    }

    public Long getPricecategory_id() {
        return pricecategory_id;
    }

    public boolean isStock() {
        return stock;
    }
}
