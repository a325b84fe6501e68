/*
 * Gathers refused coupons; the list starts empty and the getter returns it itself, so entries are
 * added through it.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

import java.util.ArrayList;
import java.util.List;

public class ReserveCouponsResult {

    private final List<FailedCoupon> failed = new ArrayList<>();

    public List<FailedCoupon> getFailed() {
        return failed;
    }
}
