/*
 * Keeps per-location stock in base packing units, both in the LocationStock table and in an
 * in-memory map keyed "location:packingunit", and reduces it as order lines are sold. The map
 * works as a write-through cache: a reduction updates it first and then the table, and
 * initCurrentStockHash reloads it from the table after bulk changes. Every method that touches the
 * map is synchronized on the instance, so concurrent sales cannot interleave their read, subtract
 * and write steps.
 */
package com.tormetra.android.pos.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorderitem;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The stock of each location, kept in base units (table LocationStock). */
@Singleton
public class LocationStockRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final PackingunitRepository packingunitRepository;
    /** The current stock by location and base packing unit ("location:packingunit"). */
    private final Map<String, Double> currentStockHash = new HashMap<>();

    @Inject
    public LocationStockRepository(WiSQLiteOpenHelper sqlHelper, PackingunitRepository packingunitRepository) {
        this.sqlHelper = sqlHelper;
        this.packingunitRepository = packingunitRepository;
    }

    /** Takes over the stored stock as the current one. */
    public synchronized void initCurrentStockHash() {
        // Clearing first drops entries whose rows no longer exist, such as those just deleted by
        // clearStock.
        currentStockHash.clear();
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select location_id, packingunit_id, stock from LocationStock", null)) {
            while (cursor.moveToNext()) {
                currentStockHash.put(cursor.getLong(0) + ":" + cursor.getLong(1), cursor.getDouble(2));
            }
        }
    }

    public synchronized void clearCompleteStock() {
        sqlHelper.getWritableDatabase().delete("LocationStock", null, null);
        currentStockHash.clear();
    }

    /** A stock booth keeps its stock; other booths start again from what was sold since then. */
    public synchronized void clearStock(boolean isStockBooth, long since) {
        if (!isStockBooth) {
            // Rows not updated since the cut-off are removed, while rows updated at or after it
            // survive, because every reduction sets the updated column.
            sqlHelper.getWritableDatabase().delete("LocationStock", "updated < ?", new String[]{String.valueOf(since)});
        }
        // Reloads the cache for both booth kinds, so the map matches the table after any delete.
        initCurrentStockHash();
    }

    /** Takes the line's quantity, converted to the base packing unit, off the location's stock. */
    public synchronized void reduceStockWithBaseunitConversion(Productorderitem productorderitem, long locationId) {
        // Lines without a packing unit and rounding lines carry no stock and are skipped, as is a
        // unit id that the lookup below cannot find.
        if (productorderitem.getPackingunit_id() == null || productorderitem.isRoundingItem()) {
            return;
        }
        Packingunit packingunit = packingunitRepository.getPackingunitById(productorderitem.getPackingunit_id());
        if (packingunit == null) {
            return;
        }
        // A unit with no base unit is its own base; a unit that has one books against the base
        // unit's id instead.
        long baseunitId = packingunit.getBaseunit_id() != null ? packingunit.getBaseunit_id() : packingunit.getId();
        String key = locationId + ":" + baseunitId;
        Double stock = currentStockHash.get(key);
        if (stock == null) {
            // On a cache miss the stored stock is read; a pair with no row starts from 0, so stock
            // can go below zero.
            stock = readStock(locationId, baseunitId);
        }
        // Quantity times base-unit quantity: selling 2 units whose base-unit quantity is 24 takes
        // 48 off the base unit's stock.
        stock -= productorderitem.getQuantity() * packingunit.getBaseunitquantity();
        currentStockHash.put(key, stock);
        ContentValues values = new ContentValues();
        values.put("stock", stock);
        values.put("updated", DatetimeUtils.currentTimeMillisUTC());
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // Update first; if no row matched, insert one with the key columns added, so this path
        // keeps at most one row per location and base unit.
        if (db.update("LocationStock", values, "location_id = ? and packingunit_id = ?", new String[]{String.valueOf(locationId), String.valueOf(baseunitId)}) == 0) {
            values.put("location_id", locationId);
            values.put("packingunit_id", baseunitId);
            db.insert("LocationStock", null, values);
        }
    }

    private double readStock(long locationId, long packingunitId) {
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select stock from LocationStock where location_id = ? and packingunit_id = ?",
                new String[]{String.valueOf(locationId), String.valueOf(packingunitId)})) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }
}
