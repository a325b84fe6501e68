package com.tormetra.android.pos.repository;

import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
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
        long id = preferencesRepository.getCashbookId();
        return id == 0 ? null : sqlHelper.select(Cashbook.class, id);
    }

    /**
     * Stores the cashbook (a new one under the next id); asCurrent makes it the cashbook of the
     * preferences, withLawData adds its data by law.
     */
    public void save(Cashbook cashbook, boolean asCurrent, boolean withLawData, boolean unused) {
        if (cashbook.getId() == 0) {
            sqlHelper.insertWithNextPositiveId(cashbook);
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

    /** The cashbook that started first, or null when there was none. */
    public Cashbook getFirstCashbook() {
        List<Cashbook> rows = sqlHelper.select(Cashbook.class, "starttime = (select min(starttime) from Cashbook)", (String[]) null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
