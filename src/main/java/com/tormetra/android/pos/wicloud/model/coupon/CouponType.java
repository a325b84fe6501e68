/*
 * How many purposes a coupon serves; VoucherValidator rejects a coupon without one.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

public enum CouponType {
    SINGLE_PURPOSE, MULTI_PURPOSE
}
