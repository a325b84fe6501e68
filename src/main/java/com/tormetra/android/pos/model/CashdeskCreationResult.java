/*
 * Reports the outcome of setting up the cashdesk: a null error code means success, and any other
 * value is the code of the failure.
 */
package com.tormetra.android.pos.model;

/** Whether the cashdesk of this device could be set up, else the code of the error that stopped it. */
public class CashdeskCreationResult {

    private final String errorCode;

    public CashdeskCreationResult(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == null;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
