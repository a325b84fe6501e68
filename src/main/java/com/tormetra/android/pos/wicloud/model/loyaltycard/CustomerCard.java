/*
 * Read-only data of a loyalty card: its two ids, a practisemode flag, the available coins and a
 * coupon template id. There are no setters, so the values are filled outside these methods.
 */
package com.tormetra.android.pos.wicloud.model.loyaltycard;

public class CustomerCard {

    private String id;
    private String cardId;
    private boolean practisemode;
    /**
     * Boxed, so it may be null, and unboxing a null throws.
     */
    private Integer availableCoins;
    private String couponTemplateId;

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isPractisemode() {
        return practisemode;
    }

    public Integer getAvailableCoins() {
        return availableCoins;
    }

    public String getCouponTemplateId() {
        return couponTemplateId;
    }
}
