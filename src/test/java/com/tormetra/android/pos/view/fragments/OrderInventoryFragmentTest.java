/*
 * Robolectric tests for the inventory-order dialog. setUp seeds one id pool and four Inventory
 * rows, three of them at location 3, and stores location 3 and active user 7. It then shows the
 * dialog in a host activity that can serve Hilt and idles the main looper so the list is filled.
 * The tests tick rows on the ListView and press OK or Cancel through click(). They then read
 * Inventoryorder and Inventoryorderitem straight from the same database to check what was stored.
 */
package com.tormetra.android.pos.view.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.tormetra.android.pos.R;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

@RunWith(RobolectricTestRunner.class)
public class OrderInventoryFragmentTest {

    /** Hosts Hilt fragments: the app's component is built in main, so a test @AndroidEntryPoint can't join it. */
    public static class HostActivity extends FragmentActivity implements GeneratedComponentManager<Object> {
        /**
         * Hands out the Hilt activity component for this activity, which fragments shown in it
         * need for their injection.
         */
        private final ActivityComponentManager components = new ActivityComponentManager(this);

        @Override
        public Object generatedComponent() {
            return components.generatedComponent();
        }
    }

    private SQLiteDatabase db;
    private OrderInventoryFragment fragment;
    private ListView list;

    @Before
    public void setUp() {
        db = new WiSQLiteOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // One free id pool starting at 1000; the saved order is expected to take its id from here.
        db.execSQL("insert into DeviceRegistration (nextid, idpoolend) values (1000, 1999)");
        // Row 3 belongs to location 4, so with location 3 selected the list should hold only ids
        // 1, 2 and 4.
        db.execSQL("insert into Inventory (id, location_id, name) values (1, 3, 'Becher'), (2, 3, 'Servietten'), (3, 4, 'Fremd'), (4, 3, 'Bons')");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(WicashPreferencesRepository.PREF_LOCATION_ID, 3).commit();
        // The saved order's person_id is later checked against this 7.
        CashpointOrderHolder.getInstance().setActiveUserId(7);
        FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        fragment = new OrderInventoryFragment();
        fragment.show(activity.getSupportFragmentManager(), OrderInventoryFragment.FRAGTAG);
        // show() commits its transaction asynchronously; idling the main looper runs it so
        // getView() below is not null.
        shadowOf(Looper.getMainLooper()).idle();
        list = fragment.getView().findViewById(R.id.dialog_content_listview);
    }

    private void click(int id) {
        // Idling after the click lets the dialog's dismissal and any posted work run before the
        // test reads the database.
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Creates a row view straight from the adapter with no convertView, rather than reading a
        // laid-out child of the list.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void okStoresOneOrderOfTheCheckedItems() {
        // Three rows, because location 4's item is filtered out. Position 1 is Servietten, and the
        // items stored below show that positions 0 and 2 are ids 1 and 4.
        assertEquals(3, list.getCount());
        assertEquals("Servietten", ((CheckedTextView) row(1).findViewById(R.id.tvMaterialListItem)).getText().toString());
        View first = row(0);
        // Ticks positions 0 and 2; the view passed for position 0 is the one whose CheckedTextView
        // is then asserted checked.
        list.performItemClick(first, 0, 0);
        list.performItemClick(row(2), 2, 2);
        assertTrue(((CheckedTextView) first.findViewById(R.id.tvMaterialListItem)).isChecked());

        click(R.id.dialog_btn_ok);
        try (Cursor order = db.rawQuery("select id, location_id, person_id, created from Inventoryorder", null)) {
            assertEquals(1, order.getCount());
            order.moveToFirst();
            assertEquals(1000, order.getLong(0)); // the device's id pool
            assertEquals(3, order.getLong(1));
            assertEquals(7, order.getLong(2));
            // created is a current timestamp, so it is only checked to be set.
            assertTrue(order.getLong(3) > 0);
            try (Cursor items = db.rawQuery("select inventory_id from Inventoryorderitem where inventoryorder_id = ? order by inventory_id",
                    new String[]{order.getString(0)})) {
                assertEquals(2, items.getCount());
                items.moveToFirst();
                assertEquals(1, items.getLong(0));
                items.moveToNext();
                assertEquals(4, items.getLong(0));
            }
        }
        // OK also dismisses the dialog once the order is saved.
        assertFalse(fragment.isAdded());
        // A second helper opens the same database so SyncUtils can count what is pending: the one
        // order row plus its two item rows.
        assertEquals(3, SyncUtils.getPendingCount(new WiSQLiteOpenHelper(RuntimeEnvironment.getApplication()))); // order and items go up
    }

    @Test
    public void cancelStoresNothing() {
        // A row is ticked first so that Cancel is shown to discard a real selection, not an empty
        // one.
        list.performItemClick(row(0), 0, 0);
        click(R.id.dialog_btn_cancel);
        try (Cursor order = db.rawQuery("select id from Inventoryorder", null)) {
            assertEquals(0, order.getCount());
        }
        // Cancel dismisses the dialog just as OK does.
        assertFalse(fragment.isAdded());
    }
}
