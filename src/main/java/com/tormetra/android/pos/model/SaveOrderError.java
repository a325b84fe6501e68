/*
 * Carries the message of a failed order save and whether the failed sale should be removed; both
 * are fixed at construction.
 */
package com.tormetra.android.pos.model;

public class SaveOrderError {

    private final String message;
    private final boolean removeFailedSale;

    public SaveOrderError(String message, boolean removeFailedSale) {
        this.message = message;
        this.removeFailedSale = removeFailedSale;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRemoveFailedSale() {
        return removeFailedSale;
    }
}
