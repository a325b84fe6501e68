/*
 * An immutable external id and label, with the id kept as text and parsed only on request.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** The packing unit a coupon is redeemed with. */
public class Redeeming {

    private final String externalId;
    private final String label;

    public Redeeming(String externalId, String label) {
        this.externalId = externalId;
        this.label = label;
    }

    /**
     * Long.valueOf throws NumberFormatException on text that is not a whole number.
     */
    public Long getExternalIdAsLong() {
        return externalId == null ? null : Long.valueOf(externalId);
    }

    public String getLabel() {
        return label;
    }
}
