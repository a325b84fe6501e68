package com.tormetra.android.pos.payment;

import android.content.Context;

import java.util.Map;

public class PSPLoginParams {

    private final Context context;
    private final Long principalId;
    private final boolean showDialog;
    private final Map infos;

    public PSPLoginParams(Context context, Long principalId, boolean showDialog, Map infos) {
        this.context = context;
        this.principalId = principalId;
        this.showDialog = showDialog;
        this.infos = infos;
    }
}
