/*
 * Applies a percentage coupon to an order's lines in place and reports through ApplyVoucherResult
 * whether any line took it. apply walks every item once and skips the lines it may not discount.
 * On each remaining line it sets the coupon's value as the discount percentage and the coupon's
 * label as the discount text, and marks the line as part of the voucher. Only when at least one
 * line changed does it record the coupon as the order's active basket voucher.
 */
package com.tormetra.android.pos.voucher;

import com.tormetra.android.pos.R;
import com.tormetra.android.pos.helper.VoucherBasketHelper;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;

/** A percentage voucher for the whole basket: every line it may discount gets the percentage. */
public class ApplyBasketPercentageVoucher {

    /**
     * Outcome of apply; errMsgResID is an Android string resource id, and 0 when the voucher
     * applied.
     */
    public static class ApplyVoucherResult {
        private final boolean success;
        private final int errMsgResID;

        ApplyVoucherResult(boolean success, int errMsgResID) {
            this.success = success;
            this.errMsgResID = errMsgResID;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getErrMsgResID() {
            return errMsgResID;
        }
    }

    /** Lines of products, not cancelled and not already part of a voucher, get the discount. */
    public ApplyVoucherResult apply(Coupon coupon, Productorder productorder) {
        boolean discounted = false;
        for (Productorderitem item : productorder.getOrderItems()) {
            // A line priced 0, negative or null gets nothing, and a line that already carries a
            // voucher code keeps that voucher.
            if (item.is_canceled() || item.isIs_cancelingitem() || item.isRoundingItem() || item.getVouchercode() != null
                    || item.getUnitprice() == null || item.getUnitprice() <= 0) {
                continue;
            }
            item.setDiscountPercentage(coupon.getValue());
            item.setDiscountText(coupon.getLabel());
            VoucherBasketHelper.markVoucher(item, coupon);
            item.setBelongsToVoucher(true);
            discounted = true;
        }
        if (!discounted) {
            return new ApplyVoucherResult(false, R.string.error_voucher_nothing_to_discount);
        }
        // Reached only when some line changed, so a failed apply leaves the order exactly as it
        // was.
        productorder.setActiveBasketVoucher(coupon);
        return new ApplyVoucherResult(true, 0);
    }
}
