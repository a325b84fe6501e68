/*
 * Looks up Booth rows in the local SQLite database through WiSQLiteOpenHelper; the id of the
 * selected booth comes from WicashPreferencesRepository.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Booth;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BoothRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public BoothRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository preferencesRepository) {
        this.sqlHelper = sqlHelper;
        this.preferencesRepository = preferencesRepository;
    }

    public Booth getBooth(long boothId) {
        return sqlHelper.select(Booth.class, boothId);
    }

    /** The location's first booth, or null. */
    public Booth getBoothByLocationId(long locationId) {
        return sqlHelper.select(Booth.class, "location_id", String.valueOf(locationId));
    }

    public List<Booth> getActiveBoothAsList() {
        return sqlHelper.select(Booth.class, "active", "=", "1");
    }

    /** The name of the selected booth, or null. */
    public String getBoothName() {
        // Reads only the name column with a bound parameter instead of loading the whole Booth;
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select name from Booth where id = ?",
                new String[]{String.valueOf(preferencesRepository.getBoothId())})) {
            // When the preferences point at a booth id that has no row, moveToFirst fails and null
            // is returned.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
