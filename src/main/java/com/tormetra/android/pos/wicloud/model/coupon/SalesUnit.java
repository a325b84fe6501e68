/*
 * Keeps the external id as text and turns it into a number only on request.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** A packing unit of the shop, by its id as the coupon service knows it. */
public class SalesUnit {

    private String externalId;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Null while unset; text that is not a whole number makes Long.valueOf throw.
     */
    public Long getExternalIdAsLong() {
        return externalId == null ? null : Long.valueOf(externalId);
    }
}
