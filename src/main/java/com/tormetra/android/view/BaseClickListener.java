/*
 * Forwards every view click unchanged to the subclass's onHandleClick.
 */
package com.tormetra.android.view;

import android.view.View;

public abstract class BaseClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onHandleClick(v);
    }

    public abstract void onHandleClick(View view);
}
