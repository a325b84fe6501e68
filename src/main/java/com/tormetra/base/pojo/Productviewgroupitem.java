/*
 * Product button data with an optional packing unit id and a label; the matching Packingunit
 * object is attached afterwards through setPackingunit.
 */
package com.tormetra.base.pojo;

/** A product button of the booth's product view. */
public class Productviewgroupitem {

    private long id;
    private Long packingunit_id;
    private String label;
    private boolean deleted;
    /**
     * Marked transient, so any serialization that honours the modifier leaves it out, and it must
     * be attached again.
     */
    private transient Packingunit packingunit;

    public long getId() {
        return id;
    }

    public Long getPackingunit_id() {
        return packingunit_id;
    }

    public String getLabel() {
        return label;
    }

    public Packingunit getPackingunit() {
        return packingunit;
    }

    public void setPackingunit(Packingunit packingunit) {
        this.packingunit = packingunit;
    }
}
