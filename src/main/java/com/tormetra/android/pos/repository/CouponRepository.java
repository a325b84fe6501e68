/*
 * Wraps the coupon service's CouponApi singleton for checkout. Lookups and template creation turn
 * its JSON into Coupon objects marked as coming from the service. Reserve and redeem work on the
 * distinct service coupon codes found on the order's live lines and are keyed by the order's
 * checkout process id. The network work runs inside CompletableFuture tasks.
 */
package com.tormetra.android.pos.repository;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;
import com.tormetra.android.pos.wicloud.model.coupon.FailedCoupon;
import com.tormetra.android.pos.wicloud.model.coupon.ReserveCouponsResult;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import de.tormetra.mobile.wicloud.client.v2.api.CouponApi;
import java9.util.concurrent.CompletableFuture;

/** Coupons of the coupon service: looked up, reserved for a sale and redeemed once it is saved. */
@Singleton
public class CouponRepository {

    private final Gson gson = new Gson();

    @Inject
    public CouponRepository() {
    }

    private static CouponApi api() {
        return CouponApi.getInstance();
    }

    /** The coupon with the code, or null when the coupon service doesn't know it. */
    public Coupon getCoupon(String couponCode) {
        return toCoupon(api().getCoupon(couponCode));
    }

    public CompletableFuture<ReserveCouponsResult> reserveCoupons(Productorder productorder) {
        return CompletableFuture.supplyAsync(() -> {
            ReserveCouponsResult result = new ReserveCouponsResult();
            // Every entry the service returns becomes a failed coupon; an empty map yields a
            // result with no failures.
            for (Map.Entry<String, String> failed : api().reserve(couponCodes(productorder), productorder.getCheckoutProcessId()).entrySet()) {
                result.getFailed().add(new FailedCoupon(failed.getKey(), failed.getValue()));
            }
            return result;
        });
    }

    public CompletableFuture<Object> useCoupons(Productorder productorder) {
        return CompletableFuture.supplyAsync(() -> {
            Map<String, String> failed = api().redeem(couponCodes(productorder), productorder.getCheckoutProcessId());
            // One failed code fails the whole future, with the failure map as the message;
            // getErrorMessage can dig it out of the wrapping exception.
            if (!failed.isEmpty()) {
                throw new IllegalStateException(failed.toString());
            }
            return productorder;
        });
    }

    public CompletableFuture<Coupon> createCoupon(String couponTemplateId, String cardId) {
        return CompletableFuture.supplyAsync(() -> toCoupon(api().createFromTemplate(couponTemplateId, cardId)));
    }

    /** The order's active basket voucher is the coupon that was applied to the whole basket. */
    public Coupon map(Object activeBasketVoucher) {
        return activeBasketVoucher instanceof Coupon ? (Coupon) activeBasketVoucher : null;
    }

    public String getErrorMessage(Throwable throwable) {
        Throwable cause = throwable;
        // Walks to the innermost cause, because futures wrap what was thrown; e.g. a
        // CompletionException around an IllegalStateException gives the latter's message.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    private Coupon toCoupon(JsonObject json) {
        // A null answer stays null; otherwise Gson maps the JSON fields onto Coupon.
        Coupon coupon = json == null ? null : gson.fromJson(json, Coupon.class);
        if (coupon != null) {
            coupon.setCouponOrigin(CouponOrigin.COUPON_SERVICE);
        }
        return coupon;
    }

    /** The codes, once each, of the service's coupons on the order's lines that are not cancelled. */
    private static List<String> couponCodes(Productorder productorder) {
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        for (Productorderitem item : productorder.getOrderItems()) {
            // The origin is stored as the enum's ordinal, so reordering CouponOrigin would change
            // which items match; cancelled and cancelling lines are left out.
            if (item.getVouchercode() != null && item.getVoucherOrigin() != null && item.getVoucherOrigin() == CouponOrigin.COUPON_SERVICE.ordinal()
                    && !item.is_canceled() && !item.isIs_cancelingitem()) {
                codes.add(item.getVouchercode());
            }
        }
        // LinkedHashSet drops duplicate codes while keeping the order they were first seen, e.g.
        // A, B, A gives [A, B].
        return new ArrayList<>(codes);
    }
}
