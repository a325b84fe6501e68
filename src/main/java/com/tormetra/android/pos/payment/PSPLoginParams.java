/*
 * Parameter type for a payment provider login, built from context, principal, dialog flag and
 * infos.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

import java.util.Map;

public class PSPLoginParams {

    public PSPLoginParams(Context context, Long principalId, boolean showDialog, Map infos) {
    }
}
