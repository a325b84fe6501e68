/*
 * Reads single settings by name from the Setting table, with typed getters that parse the stored
 * text. Every getter runs its own query and nothing is cached, so a value changed by a sync is
 * seen on the next call.
 */
package com.tormetra.android.pos.dao;

import android.database.Cursor;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The shop's settings: rows of name and value that the sync brings. */
@Singleton
public class SettingsDao {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public SettingsDao(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public String getValue(String name) {
        // When a name occurs more than once, the first row returned is used, and with no row the
        // result is null. try-with-resources closes the cursor.
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select value from Setting where name = ?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private Long getLong(String name) {
        String value = getValue(name);
        // Missing or empty text gives null. Text that is not a number throws NumberFormatException
        // from Long.valueOf.
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    public boolean isSetPasswordFeatureActive() {
        // Only the exact text 1 turns the flag on; 0, true or a missing row all read as off.
        return "1".equals(getValue("set_password_feature"));
    }

    public boolean hideFlushBasketBtn() {
        return "1".equals(getValue("hide_flush_basket_btn"));
    }

    public Long getRoundingItemPackingUnitId() {
        return getLong("rounding_item_packingunit_id");
    }

    public long actionOnRefundNonCashPaymentFailed() {
        Long action = getLong("action_on_refund_noncash_payment_failed");
        // A missing or empty setting gives action 0.
        return action == null ? 0 : action;
    }

    public int getShowQrCodeMode() {
        Long mode = getLong("show_qrcode_mode");
        // A missing mode reads as 0. The long is narrowed to int by intValue.
        return mode == null ? 0 : mode.intValue();
    }

    public Double getBasketWarningSum() {
        String value = getValue("basket_warning_sum");
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }

    public Long getMultipurposeVoucherPackingunit() {
        return getLong("multipurpose_voucher_packingunit");
    }

    public Integer getVouchercodeHandling() {
        Long handling = getLong("vouchercode_handling");
        // Returns null when the setting is missing, so callers must tell no handling apart from 0.
        return handling == null ? null : handling.intValue();
    }

    /** The step the basket total is rounded down to (e.g. 0.05), or null for no rounding. */
    public Double getBasketRoundingStep() {
        String value = getValue("basket_rounding_step");
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }
}
