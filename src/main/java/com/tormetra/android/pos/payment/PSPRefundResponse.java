/*
 * Result of a refund, handed to PSPRefundResponseCallback as a status string.
 */
package com.tormetra.android.pos.payment;

public class PSPRefundResponse {

    private final String refundStatus;

    public PSPRefundResponse(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    public String getRefundStatus() {
        return refundStatus;
    }
}
