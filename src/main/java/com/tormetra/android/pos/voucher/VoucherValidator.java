/*
 * Checks a coupon against the current UTC clock before use. Each condition is tested in order and
 * the first that fails makes the whole check false.
 */
package com.tormetra.android.pos.voucher;

import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;

import javax.inject.Inject;

public class VoucherValidator {

    @Inject
    public VoucherValidator() {
    }

    /** A voucher with a value, a known type and, where it has one, a validity period that includes now. */
    public boolean isVoucherValid(Coupon coupon) {
        long now = DatetimeUtils.currentTimeMillisUTC();
        // Both bounds are inclusive, so a coupon whose validTil equals now still passes; a value
        // of 0 or less fails whatever the dates are.
        return coupon != null && coupon.getValue() > 0 && coupon.getCouponType() != null && coupon.getDiscountType() != null
                && (coupon.getValidFrom() == null || coupon.getValidFrom() <= now)
                && (coupon.getValidTil() == null || coupon.getValidTil() >= now);
    }
}
