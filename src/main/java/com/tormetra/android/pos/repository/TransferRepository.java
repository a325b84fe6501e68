/*
 * Looks up a location's daily-closing transfers through the SQLite helper and returns the one with
 * the latest start.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Transfer;

import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TransferRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public TransferRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    /** The location's daily closing that started last, or null. */
    public Transfer getLastDailyclosing(long locationId) {
        List<Transfer> closings = sqlHelper.select(Transfer.class, "location_id = ? and transfertype_id = ?",
                new String[]{String.valueOf(locationId), String.valueOf(Transfer.TYPE_DAILYCLOSING)});
        // The latest one is picked in memory, not by the query: closings starting at 100 and 250
        // give the 250 one, and no closing gives null.
        return closings.stream().max(Comparator.comparingLong(Transfer::getStart)).orElse(null);
    }
}
