package com.tormetra.android.pos.repository;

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

    /** The cashbook that started first, or null when there was none. */
    public Cashbook getFirstCashbook() {
        List<Cashbook> rows = sqlHelper.select(Cashbook.class, "starttime = (select min(starttime) from Cashbook)", (String[]) null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
