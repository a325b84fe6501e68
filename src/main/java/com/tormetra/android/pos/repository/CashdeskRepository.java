package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.model.CashdeskCreationResult;
import com.tormetra.android.pos.util.PrefUtils;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.android.synclog.pojo.DeviceRegistration;
import com.tormetra.base.pojo.Cashdesk;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CashdeskRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository preferences;
    private final PrefUtils prefUtils;

    @Inject
    public CashdeskRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository preferences, PrefUtils prefUtils) {
        this.sqlHelper = sqlHelper;
        this.preferences = preferences;
        this.prefUtils = prefUtils;
    }

    public Cashdesk getById(long cashdeskId) {
        return sqlHelper.select(Cashdesk.class, cashdeskId);
    }

    /**
     * The device's cashdesk: the one the shop's data already has for it, or a new one with the next
     * number and the serial number customer tag-device-number.
     */
    public CashdeskCreationResult initCashDesk(DeviceRegistration deviceRegistration) {
        if (deviceRegistration == null || deviceRegistration.getDevice_id() <= 0) {
            return new CashdeskCreationResult("INVALID_DEVICE");
        }
        Cashdesk cashdesk = sqlHelper.select(Cashdesk.class, "device_id", String.valueOf(deviceRegistration.getDevice_id()));
        if (cashdesk == null) {
            prefUtils.setCustomerInfos();
            String customerTag = preferences.getCustomerTag();
            if (customerTag == null || customerTag.isEmpty()) {
                return new CashdeskCreationResult("SERIALNUMBER_BUILD_FAILED");
            }
            long number;
            try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select coalesce(max(cashdesknumber), 0) + 1 from Cashdesk", null)) {
                cursor.moveToFirst();
                number = cursor.getLong(0);
            }
            cashdesk = new Cashdesk(SyncUtils.nextId(sqlHelper), deviceRegistration.getDevice_id(), number,
                    customerTag + "-" + deviceRegistration.getDevice_id() + "-" + number);
            sqlHelper.updateOrInsert(cashdesk);
        }
        preferences.setCashdesk(cashdesk.getId(), (int) cashdesk.getCashdesknumber(), cashdesk.getSerialnumber());
        return new CashdeskCreationResult(null);
    }
}
