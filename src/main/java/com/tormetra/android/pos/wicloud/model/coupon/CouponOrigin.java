/*
 * The two sources a Coupon can record in its couponOrigin field.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

public enum CouponOrigin {
    COUPON_SERVICE, WICASH_MANUAL
}
