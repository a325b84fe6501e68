/*
 * Answers booth-level settings from the local database: whether the selected booth allows non-cash
 * payment and which payment types are active.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Boothconfig;
import com.tormetra.base.pojo.Paymenttype;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BoothconfigRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository preferencesRepository;

    @Inject
    public BoothconfigRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository preferencesRepository) {
        this.sqlHelper = sqlHelper;
        this.preferencesRepository = preferencesRepository;
    }

    public boolean isNonCashPaymenAllowed() {
        Boothconfig config = sqlHelper.select(Boothconfig.class, "booth_id", String.valueOf(preferencesRepository.getBoothId()));
        // A booth with no Boothconfig row counts as not allowing non-cash payment.
        return config != null && config.isNoncashpayment();
    }

    public List<Paymenttype> getActivePaymenttypes() {
        // Not filtered by booth: every active payment type in the database is returned.
        return sqlHelper.select(Paymenttype.class, "active = ?", new String[]{"1"});
    }
}
