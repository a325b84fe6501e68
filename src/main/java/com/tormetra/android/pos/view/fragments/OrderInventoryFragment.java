/*
 * Dialog for choosing inventory items in a multiple-choice list and placing them as a material
 * order. The order is tied to the configured location and the active user. Cancel closes the
 * dialog without creating an order.
 */
package com.tormetra.android.pos.view.fragments;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.repository.InventoryRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.view.adapter.InventoryAdapter;
import com.tormetra.android.view.BaseClickListener;
import com.tormetra.android.view.BaseListItemClickListener;
import com.tormetra.android.wiegen.connect.R;
import com.tormetra.base.pojo.Inventory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint(DialogFragment.class)
public class OrderInventoryFragment extends Hilt_OrderInventoryFragment {
	public static final String FRAGTAG = OrderInventoryFragment.class.getCanonicalName();

	@Inject
	InventoryRepository inventoryRepository;

	@Inject
	WicashPreferencesRepository preferencesRepository;

	private InventoryAdapter mAdapter;
	private ListView inventoryListView;

	public OrderInventoryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The list layout is inflated into the base dialog's content area, and the list view is
		// found inside that container.
		View view = inflater.inflate(R.layout.dialog_base, container, false);

		TextView title = view.findViewById(R.id.dialog_tv_title);
		title.setText(R.string.order_inventory_title);

			// Liste einpassen
			View selectListContent = inflater.inflate(R.layout.dialog_select_list, view.findViewById(R.id.dialog_content));

			// The inventory is loaded once, when the view is created.
			List<Inventory> inventories = inventoryRepository.getInventory();
			inventoryListView = selectListContent.findViewById(R.id.dialog_content_listview);
			mAdapter = new InventoryAdapter(getActivity(), R.layout.item_inventory, inventories);
			// In multiple-choice mode the ListView records checked positions itself, and the Ok
			// handler reads them back.
			inventoryListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			inventoryListView.setFocusable(false);
			inventoryListView.setAdapter(mAdapter);

			inventoryListView.setOnItemClickListener(new BaseListItemClickListener() {
				@Override
				public void onHandleItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckedTextView checkedTextView = view.findViewById(R.id.tvMaterialListItem);
					// Flips the row's visible check mark on each click.
					checkedTextView.setChecked(!checkedTextView.isChecked());
				}
			});

		// Dialogbuttons
		Button dialog_btn_ok = view.findViewById(R.id.dialog_btn_ok);
		dialog_btn_ok.setText("Ok");
		dialog_btn_ok.setOnClickListener(new BaseClickListener() {
			@Override
			public void onHandleClick(View view) {
				// The array holds every position ever toggled, with unchecked ones mapped to
				// false. For example, checking 0 and 2 and then unchecking 0 gives {0:false,
				// 2:true}, so only item 2 is ordered.
				SparseBooleanArray checkedPositions = inventoryListView.getCheckedItemPositions();
				List<Inventory> inventory = new ArrayList<>();
				for (int i = 0; i < checkedPositions.size(); i++) {
					int key = checkedPositions.keyAt(i);
					if (checkedPositions.valueAt(i)) {
						inventory.add(mAdapter.getItem(key));
					}
				}
				// An empty selection still calls createInventoryOrder, with an empty list.
				inventoryRepository.createInventoryOrder(inventory, preferencesRepository.getLocationId(),
						CashpointOrderHolder.getInstance().getActiveUserId());
				Toast.makeText(getActivity(), "Die Materialbestellung wurde erfolgreich aufgenommen.", Toast.LENGTH_LONG).show();
				getDialog().dismiss();
			}
		});



		Button dialog_btn_cancel = view.findViewById(R.id.dialog_btn_cancel);
		dialog_btn_cancel.setText("Abbrechen");
		dialog_btn_cancel.setOnClickListener(new BaseClickListener() {
			@Override
			public void onHandleClick(View view) {
				// Closes the dialog without writing anything.
				getDialog().dismiss();
			}
		});

		return view;
	}

}
