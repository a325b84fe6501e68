/*
 * Two-path refund outcome; both paths carry a PSPRefundResponse with the status.
 */
package com.tormetra.android.pos.payment;

public interface PSPRefundResponseCallback {

    void onSuccess(PSPRefundResponse response);

    void onError(PSPRefundResponse response);
}
