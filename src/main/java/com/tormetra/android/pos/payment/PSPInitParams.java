/*
 * Carries the Android context that a payment provider's init call receives.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

public class PSPInitParams {

    private final Context context;

    public PSPInitParams(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
