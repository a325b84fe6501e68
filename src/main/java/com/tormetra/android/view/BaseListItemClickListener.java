/*
 * Passes every list item click, with parent, view, position and row id, unchanged to the
 * subclass's onHandleItemClick.
 */
package com.tormetra.android.view;

import android.view.View;
import android.widget.AdapterView;

public abstract class BaseListItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onHandleItemClick(parent, view, position, id);
    }

    public abstract void onHandleItemClick(AdapterView<?> parent, View view, int position, long id);
}
