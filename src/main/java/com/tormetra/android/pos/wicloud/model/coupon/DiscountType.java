/*
 * How a coupon discounts; VoucherValidator rejects a coupon whose discount type is unset.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

public enum DiscountType {
    PRODUCT, ABSOLUTE, PERCENTAGE
}
