/*
 * An immutable pair of a coupon code and a reason text; ReserveCouponsResult gathers these in its
 * failed list.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

/** A coupon the coupon service refused, with its reason. */
public class FailedCoupon {

    private final String couponCode;
    private final String reason;

    public FailedCoupon(String couponCode, String reason) {
        this.couponCode = couponCode;
        this.reason = reason;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getReason() {
        return reason;
    }
}
