/*
 * Lists the material items of the configured location and records a material order of chosen
 * items. The order is one order row plus one item row per chosen item, all written inside a single
 * database transaction, so a failure leaves none of them behind.
 */
package com.tormetra.android.pos.repository;

import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.base.pojo.Inventory;
import com.tormetra.base.pojo.Inventoryorder;
import com.tormetra.base.pojo.Inventoryorderitem;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The location's material items and the material orders made of them. */
@Singleton
public class InventoryRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public InventoryRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository preferencesRepository) {
        this.sqlHelper = sqlHelper;
        this.preferencesRepository = preferencesRepository;
    }

    public List<Inventory> getInventory() {
        // The location id comes from the preferences, not from a parameter, so the list always
        // follows the location configured at the moment of the call.
        return sqlHelper.select(Inventory.class, "location_id", "=", String.valueOf(preferencesRepository.getLocationId()));
    }

    /** Stores one order with a line per item; the sync uploads it. */
    public void createInventoryOrder(List<Inventory> inventory, long locationId, long activeUserId) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // Order and items commit together: if any insert throws, endTransaction runs without
        // setTransactionSuccessful and every row written here is rolled back.
        db.beginTransaction();
        try {
            Inventoryorder order = new Inventoryorder(locationId, activeUserId, System.currentTimeMillis());
            // Each row takes a fresh id from SyncUtils.nextId; the item rows below read the
            // order's id after this insert, so the order must be inserted first.
            sqlHelper.insertWithId(order, SyncUtils.nextId(sqlHelper));
            for (Inventory item : inventory) {
                sqlHelper.insertWithId(new Inventoryorderitem(order.getId(), item.getId()), SyncUtils.nextId(sqlHelper));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
