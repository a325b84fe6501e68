package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Cashbook;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CashbookRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public CashbookRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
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
            cashbook.setEndtime(before - 1);
            try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select max(receiptnumber) from Productorder where cashdesk_id = ? and created >= ? and created < ?",
                    new String[]{String.valueOf(cashdeskId), String.valueOf(cashbook.getStarttime()), String.valueOf(before)})) {
                cashbook.setEndreceiptnumber(cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : cashbook.getStartreceiptnumber());
            }
            sqlHelper.updateOrInsert(cashbook);
        }
        return cashbooks;
    }
}
