/*
 * Keeps this device's Cashdesk row and its TSE usages in the local database and reports both to
 * the wicloud. initCashDesk stores the cashdesk id, number and serial in the preferences, and
 * every other method reads the preferences to find the row, so initCashDesk must run first. The
 * wicloud calls block, so they run on a background thread through CompletableFuture. Registration
 * hands its answer back on the main looper; the TSE report completes on the worker thread.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.tormetra.android.pos.model.CashdeskCreationResult;
import com.tormetra.android.pos.pojo.AddTseUsingWrapper;
import com.tormetra.android.pos.util.PrefUtils;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.android.synclog.pojo.DeviceRegistration;
import com.tormetra.base.pojo.Cashdesk;
import com.tormetra.base.pojo.Tseusing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;
import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;
import de.tormetra.mobile.wicloud.client.v2.models.cashdesk.RegisterCashdeskResponse;
import java9.util.concurrent.CompletableFuture;

@Singleton
public class CashdeskRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository prefRepo;
    private final WicloudClientV2 wicloud;

    /**
     * Field-injected after construction; initCashDesk uses it when it creates a new cashdesk.
     */
    @Inject
    PrefUtils prefUtils;

    @Inject
    public CashdeskRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository prefRepo, WicloudClientV2 wicloud) {
        this.sqlHelper = sqlHelper;
        this.prefRepo = prefRepo;
        this.wicloud = wicloud;
    }

    public Cashdesk getById(long cashdeskId) {
        return sqlHelper.select(Cashdesk.class, cashdeskId);
    }

    /**
     * The device's cashdesk: the one the shop's data already has for it, or a new one with the next
     * number and the serial number customer tag-device-number.
     */
    public CashdeskCreationResult initCashDesk(DeviceRegistration deviceRegistration) {
        // A missing registration, or a device id of 0 or below, is rejected before any database
        // access.
        if (deviceRegistration == null || deviceRegistration.getDevice_id() <= 0) {
            return new CashdeskCreationResult("INVALID_DEVICE");
        }
        Cashdesk cashdesk = sqlHelper.select(Cashdesk.class, "device_id", String.valueOf(deviceRegistration.getDevice_id()));
        if (cashdesk == null) {
            // Called right before the customer tag is read; if the tag is missing or empty
            // afterwards, creation stops.
            prefUtils.setCustomerInfos();
            String customerTag = prefRepo.getCustomerTag();
            if (customerTag == null || customerTag.isEmpty()) {
                return new CashdeskCreationResult("SERIALNUMBER_BUILD_FAILED");
            }
            long number;
            // coalesce makes the first cashdesk number 1 on an empty table; otherwise it is the
            // highest number plus one, e.g. a maximum of 3 gives 4.
            try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select coalesce(max(cashdesknumber), 0) + 1 from Cashdesk", null)) {
                cursor.moveToFirst();
                number = cursor.getLong(0);
            }
            // Serial number example: tag ABC, device 17 and number 4 give ABC-17-4.
            cashdesk = new Cashdesk(SyncUtils.nextId(sqlHelper), deviceRegistration.getDevice_id(), number,
                    customerTag + "-" + deviceRegistration.getDevice_id() + "-" + number);
            sqlHelper.updateOrInsert(cashdesk);
        }
        // Runs for found and new cashdesks alike, so the preferences always point at the device's
        // row; the number is narrowed to int.
        prefRepo.setCashdesk(cashdesk.getId(), (int) cashdesk.getCashdesknumber(), cashdesk.getSerialnumber());
        return new CashdeskCreationResult(null);
    }

    /** Notes that this cashdesk uses the TSE from now on, unless it is the one it used last. */
    public synchronized void addTseUsing(String tseSerial) {
        // The method is synchronized, so two calls cannot both see the same last usage and insert
        // duplicates.
        List<Tseusing> usings = tseUsings(false);
        // Only the last row in query order is compared, so switching back to an earlier TSE adds a
        // new row.
        if (usings.isEmpty() || !usings.get(usings.size() - 1).getTseserial().equals(tseSerial)) {
            Tseusing using = new Tseusing();
            using.setCashdesk_id(prefRepo.getCashdeskId());
            using.setTseserial(tseSerial);
            using.setValidfrom(System.currentTimeMillis());
            sqlHelper.insertWithNextPositiveId(using);
        }
    }

    /**
     * Reports this cashdesk's TSE usages (only those not yet accepted, with onlyUnsent) to the
     * wicloud; the answer groups them by success. Null when there was nothing to send.
     */
    public CompletableFuture<Map<Boolean, List<AddTseUsingWrapper>>> sendActiveExternalTSSData(boolean onlyUnsent) {
        return CompletableFuture.supplyAsync(() -> {
            List<Tseusing> usings = tseUsings(onlyUnsent);
            if (usings.isEmpty()) {
                // Null, not an empty map, means there was nothing to send, so callers must check
                // for it.
                return null;
            }
            Map<Boolean, List<AddTseUsingWrapper>> result = new HashMap<>();
            for (Tseusing using : usings) {
                // One blocking call per usage, identified by the device id and cashdesk serial
                // from the preferences.
                WicloudError error = wicloud.addTseUsing(prefRepo.getWicloud2DeviceID(), prefRepo.getCashdeskSerialnumber(), using.getTseserial(), using.getValidfrom());
                // Only accepted usages are marked sent and saved, so a later onlyUnsent call
                // retries the rejected ones.
                if (error == null) {
                    using.setSent(true);
                    sqlHelper.updateOrInsert(using);
                }
                // Key true collects successes and false collects failures; e.g. two accepted and
                // one rejected give two wrappers under true and one under false. A key is absent
                // when no usage fell into it.
                result.computeIfAbsent(error == null, k -> new ArrayList<>()).add(new AddTseUsingWrapper(using, error == null ? null : error.getErrMsg()));
            }
            return result;
        });
    }

    /** This device's cashdesk, or null before its set-up. */
    public Cashdesk getCashdesk() {
        return sqlHelper.select(Cashdesk.class, prefRepo.getCashdeskId());
    }

    /** When this device's cashdesk row was written into the database (ms). */
    public long getCashdeskSyncLogInserted() {
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select inserted from Cashdesk where id = ?", new String[]{String.valueOf(prefRepo.getCashdeskId())})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /** Registers this cashdesk at the wicloud and keeps the outcome on it; the answer comes on the main thread. */
    public CompletableFuture<RegisterCashdeskResponse> reportCashdeskForSubmission() {
        CompletableFuture<RegisterCashdeskResponse> answer = new CompletableFuture<>();
        // The blocking registration runs off the caller's thread; the returned future is a
        // separate one, so it can be completed on the main looper.
        CompletableFuture.runAsync(() -> {
            RegisterCashdeskResponse response = wicloud.registerCashdesk(prefRepo.getWicloud2DeviceID(), prefRepo.getCashdeskSerialnumber());
            WicloudError error = response.getWicloudError();
            // State 1 records success and -1 records failure, with the error text stored
            // alongside; the row is written before the answer is posted.
            sqlHelper.getWritableDatabase().execSQL("update Cashdesk set reportToWicloudState = ?, reportToWicloudError = ? where id = ?",
                    new Object[]{error == null ? 1 : -1, error == null ? null : error.getErrMsg(), prefRepo.getCashdeskId()});
            // Completing on the main looper makes non-async stages chained on the future run on
            // the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> answer.complete(response));
        });
        return answer;
    }

    private List<Tseusing> tseUsings(boolean onlyUnsent) {
        return sqlHelper.select(Tseusing.class, "cashdesk_id = ?" + (onlyUnsent ? " and sent = 0" : ""), new String[]{String.valueOf(prefRepo.getCashdeskId())});
    }
}
