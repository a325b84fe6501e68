/*
 * Finds the location a booth belongs to in the local database, going through the booth's
 * location_id.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Location;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocationRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public LocationRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Location getLocationByBoothId(long boothId) {
        // The subquery resolves the booth's location_id; an unknown booth, or one pointing to no
        // location, yields no row and so null.
        List<Location> rows = sqlHelper.select(Location.class, "id = (select location_id from Booth where id = ?)", new String[]{String.valueOf(boothId)});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
