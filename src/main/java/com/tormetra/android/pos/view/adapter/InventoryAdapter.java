/*
 * Adapts a list of Inventory items to rows whose CheckedTextView shows the item's name and mirrors
 * the ListView's checked state for that position.
 */
package com.tormetra.android.pos.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.tormetra.android.pos.R;
import com.tormetra.base.pojo.Inventory;

import java.util.List;

/** Rows of material items, each a check mark with the item's name. */
public class InventoryAdapter extends ArrayAdapter<Inventory> {

    public InventoryAdapter(Context context, int resource, List<Inventory> inventories) {
        // The base adapter fills R.id.tvMaterialListItem, so resource must be a layout that
        // contains that view.
        super(context, resource, R.id.tvMaterialListItem, inventories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter recycles convertView and writes toString() into the text view; the name
        // set below overwrites that. parent must be a ListView, or the cast further down fails.
        View view = super.getView(position, convertView, parent);
        CheckedTextView item = view.findViewById(R.id.tvMaterialListItem);
        item.setText(getItem(position).getName());
        // a recycled row shows the check of the position it now holds
        item.setChecked(((ListView) parent).isItemChecked(position));
        return view;
    }
}
