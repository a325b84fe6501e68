/*
 * Manages Cashbook rows, which are periods with a start and an end time for each cashdesk. The
 * current cashbook is the one whose id the preferences hold, set by save when asCurrent is true. A
 * cashbook is open while its endtime is null or 0. openCashbookIfNoneOpen and correctOpenCashbooks
 * use that rule, the latter closing leftovers that started before a given time.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.base.pojo.Cashbook;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CashbookRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public CashbookRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository preferencesRepository) {
        this.sqlHelper = sqlHelper;
        this.preferencesRepository = preferencesRepository;
    }

    /** The cashbook whose id the preferences hold, or null. */
    public Cashbook getCurrentCashbookFromPrefs() {
        // Id 0 means the preferences hold no cashbook, so no query is made.
        long id = preferencesRepository.getCashbookId();
        return id == 0 ? null : sqlHelper.select(Cashbook.class, id);
    }

    /**
     * Stores the cashbook (a new one under the next id); asCurrent makes it the cashbook of the
     * preferences, withLawData adds its data by law.
     */
    public void save(Cashbook cashbook, boolean asCurrent, boolean withLawData, boolean unused) {
        // Id 0 marks a cashbook that is not yet stored, so it is inserted under SyncUtils.nextId;
        // any other id is updated or inserted as it is.
        if (cashbook.getId() == 0) {
            sqlHelper.insertWithId(cashbook, SyncUtils.nextId(sqlHelper));
        } else {
            sqlHelper.updateOrInsert(cashbook);
        }
        if (asCurrent) {
            preferencesRepository.setCashbookId(cashbook.getId());
        }
        if (withLawData) {
            CashpointDataByLawManager.getInstance(sqlHelper.getContext()).save(cashbook);
        }
    }

    /** Opens a cashbook of this cashdesk, starting now, as the current one when the cashdesk has no open one. */
    public void openCashbookIfNoneOpen() {
        long cashdeskId = preferencesRepository.getCashdeskId();
        // Both null and 0 end times count as open, and any open cashbook, however old, prevents a
        // new one from being opened.
        if (sqlHelper.select(Cashbook.class, "cashdesk_id = ? and (endtime is null or endtime = 0)", new String[]{String.valueOf(cashdeskId)}).isEmpty()) {
            Cashbook cashbook = new Cashbook();
            cashbook.setCashdesk_id(cashdeskId);
            cashbook.setStarttime(System.currentTimeMillis());
            save(cashbook, true, false, false);
        }
    }

    /** The cashbook that started first, or null when there was none. */
    public Cashbook getFirstCashbook() {
        // Several cashbooks can share the earliest starttime; the first row the query yields is
        // taken.
        List<Cashbook> rows = sqlHelper.select(Cashbook.class, "starttime = (select min(starttime) from Cashbook)", (String[]) null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Closes the cashbooks of the cashdesk that were started before the given time and never
     * closed: they end 1 ms before it, with the last receipt number the cashdesk gave until then.
     * Returns the closed cashbooks.
     */
    public List<Cashbook> correctOpenCashbooks(long cashdeskId, long before) {
        List<Cashbook> cashbooks = sqlHelper.select(Cashbook.class, "cashdesk_id = ? and (endtime is null or endtime = 0) and starttime < ?",
                new String[]{String.valueOf(cashdeskId), String.valueOf(before)});
        for (Cashbook cashbook : cashbooks) {
            // Example: before = 1000 gives endtime 999, so the closed period ends strictly before
            // the given time, matching the query's created < before bound.
            cashbook.setEndtime(before - 1);
            try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select max(receiptnumber) from Productorder where cashdesk_id = ? and created >= ? and created < ?",
                    new String[]{String.valueOf(cashdeskId), String.valueOf(cashbook.getStarttime()), String.valueOf(before)})) {
                // When the cashdesk wrote no order in the period, max yields NULL, and the end
                // receipt number falls back to the start receipt number.
                cashbook.setEndreceiptnumber(cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : cashbook.getStartreceiptnumber());
            }
            sqlHelper.updateOrInsert(cashbook);
        }
        return cashbooks;
    }
}
