/*
 * Reads the distinct VAT values of the Vat table, in ascending order, with a raw query.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VatRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public VatRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    /** The distinct VAT rates (percent) of the shop's data. */
    public List<Double> getVatsInUse() {
        List<Double> vats = new ArrayList<>();
        // Try-with-resources closes the cursor even when reading fails. An empty table gives an
        // empty list, and duplicates collapse, so rows 7, 19 and 19 give [7.0, 19.0].
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select distinct value from Vat order by value", null)) {
            while (cursor.moveToNext()) {
                vats.add(cursor.getDouble(0));
            }
        }
        return vats;
    }
}
