/*
 * Wraps the app's default SharedPreferences with typed getters and setters for the keys declared
 * below. Unset values read as 0 for ids and numbers, false for flags and null for strings, except
 * the payment service provider, which defaults to the string "0". Setters write with apply, so a
 * change is visible at once in memory and reaches disk later. updateSelectedBooth instead writes
 * the booth, its name, the location and the price category together with commit and reports
 * whether the write succeeded. getPreferences hands out the same store, and other classes edit it
 * directly under these keys.
 */
package com.tormetra.android.pos.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.base.pojo.Booth;
import com.tormetra.base.pojo.Location;
import com.tormetra.base.pojo.Principal;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.hilt.android.qualifiers.ApplicationContext;

/** The app's preferences; the values that come from the shop's data are written here by the sync. */
@Singleton
public class WicashPreferencesRepository {

    /**
     * These keys are shared by every class that reads the default preferences; a renamed key would
     * no longer find values already stored under the old name.
     */
    public static final String PREF_BOOTH_ID = "pref_booth_id";
    public static final String PREF_BOOTH_NAME = "pref_booth_name";
    public static final String PREF_PRICECATEGORY_ID = "pref_pricecategory_id";
    public static final String PREF_LOCATION_ID = "pref_location_id";
    public static final String PREF_CASHDESK_ID = "pref_cashdesk_id";
    /**
     * Stored with putInt and read with getInt; reading this key with getLong would throw
     * ClassCastException.
     */
    public static final String PREF_CASHDESKNUMBER = "pref_cashdesknumber";
    public static final String PREF_CASHDESK_SERIALNUMBER = "pref_cashdesk_serialnumber";
    public static final String PREF_PRACTISEMODE = "pref_practisemode";
    public static final String PREF_TSE_USED = "pref_tse_used";
    public static final String PREF_SCU_USED = "pref_scu_used";
    public static final String PREF_CUSTOMER = "pref_customer";
    public static final String PREF_CUSTOMER_TAG = "pref_customer_tag";
    public static final String PREF_CUSTOMER_LOCALE = "pref_customer_locale";
    public static final String PREF_LICENCE_PRINCIPAL = "pref_licence_principal";
    public static final String PREF_SIGNCREATOR_ID = "pref_signcreator_id";
    public static final String PREF_DEVICE_UID = "pref_device_uid";
    public static final String PREF_WICLOUD2_DEVICE_ID = "pref_wicloud2_device_id";
    public static final String PREF_SHOW_CANCEL_PAYMENT_BUTTON = "pref_show_cancel_payment_button";
    public static final String PREF_PAYMENT_SERVICE_PROVIDER = "pref_payment_service_provider";
    /** The signing API of the TSE: base URL (e.g. http://host:port/api/v2), credentials and the TSS's id. */
    public static final String PREF_TSE_URL = "pref_tse_url";
    public static final String PREF_TSE_API_KEY = "pref_tse_api_key";
    public static final String PREF_TSE_API_SECRET = "pref_tse_api_secret";
    public static final String PREF_TSE_TSS_ID = "pref_tse_tss_id";
    public static final String PREF_CASHBOOK_ID = "pref_cashbook_id";

    private final SharedPreferences prefs;

    @Inject
    public WicashPreferencesRepository(@ApplicationContext Context context) {
        // The default preferences file is the same for any context of the app, so the keys written
        // by ProcessService and by PrefUtils for SessionUtils live in this same store.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the live store that this class also writes. PrefUtils edits it directly with its own
     * keys.
     */
    public SharedPreferences getPreferences() {
        return prefs;
    }

    public long getBoothId() {
        return prefs.getLong(PREF_BOOTH_ID, 0);
    }

    public void setPricecategoryId(Long pricecategoryId) {
        // Null is stored as 0, the value an unset key reads as, so a null category and one never
        // set read back alike.
        prefs.edit().putLong(PREF_PRICECATEGORY_ID, pricecategoryId == null ? 0 : pricecategoryId).apply();
    }

    public boolean isPractisemode() {
        return prefs.getBoolean(PREF_PRACTISEMODE, false);
    }

    public long getCashdeskId() {
        return prefs.getLong(PREF_CASHDESK_ID, 0);
    }

    public boolean isTSEUsed() {
        return prefs.getBoolean(PREF_TSE_USED, false);
    }

    public boolean isScuUsed() {
        return prefs.getBoolean(PREF_SCU_USED, false);
    }

    public String getCustomerLocale() {
        return prefs.getString(PREF_CUSTOMER_LOCALE, null);
    }

    public long getLicencePrincipal() {
        return prefs.getLong(PREF_LICENCE_PRINCIPAL, 0);
    }

    public long getSigncreatorId() {
        return prefs.getLong(PREF_SIGNCREATOR_ID, 0);
    }

    public void setSigncreatorId(long signcreatorId) {
        // Applied asynchronously; a getSigncreatorId right after this call already sees the new
        // value in memory.
        prefs.edit().putLong(PREF_SIGNCREATOR_ID, signcreatorId).apply();
    }

    public String getCustomerTag() {
        return prefs.getString(PREF_CUSTOMER_TAG, null);
    }

    public String getCustomer() {
        return prefs.getString(PREF_CUSTOMER, null);
    }

    public String getDeviceUID() {
        return prefs.getString(PREF_DEVICE_UID, null);
    }

    public String getWicloud2DeviceID() {
        return prefs.getString(PREF_WICLOUD2_DEVICE_ID, null);
    }

    public void setWicloud2DeviceID(String deviceId) {
        prefs.edit().putString(PREF_WICLOUD2_DEVICE_ID, deviceId).apply();
    }

    public long getLocationId() {
        return prefs.getLong(PREF_LOCATION_ID, 0);
    }

    public String getCashdeskSerialnumber() {
        return prefs.getString(PREF_CASHDESK_SERIALNUMBER, null);
    }

    public boolean isShowCancelPaymentButtonActive() {
        return prefs.getBoolean(PREF_SHOW_CANCEL_PAYMENT_BUTTON, false);
    }

    public void setCashdesk(long cashdeskId, int cashdesknumber, String serialnumber) {
        // All three values go into one edit and are applied together, so the id, number and serial
        // number change as a set.
        prefs.edit().putLong(PREF_CASHDESK_ID, cashdeskId).putInt(PREF_CASHDESKNUMBER, cashdesknumber)
                .putString(PREF_CASHDESK_SERIALNUMBER, serialnumber).apply();
    }

    public int getCashdesknumber() {
        return prefs.getInt(PREF_CASHDESKNUMBER, 0);
    }

    public String getPaymentServiceProvider() {
        // The default is the string "0" rather than null, so callers always get a value to parse
        // or compare.
        return prefs.getString(PREF_PAYMENT_SERVICE_PROVIDER, "0");
    }

    public String getTseUrl() {
        return prefs.getString(PREF_TSE_URL, null);
    }

    public String getTseApiKey() {
        return prefs.getString(PREF_TSE_API_KEY, null);
    }

    public String getTseApiSecret() {
        return prefs.getString(PREF_TSE_API_SECRET, null);
    }

    public String getTseTssId() {
        return prefs.getString(PREF_TSE_TSS_ID, null);
    }

    /** Makes the booth the device's booth; refused (with a dialog) when its location or principal is missing. */
    public boolean updateSelectedBooth(Booth booth, Location location, Principal principal, Context context) {
        // A null booth is refused with the same message. The principal is only checked here and is
        // never stored.
        if (booth == null || location == null || principal == null) {
            Dialog.info(context, "Stand nicht übernommen", "Zum Stand fehlen Standort oder Mandant.");
            return false;
        }
        // commit writes synchronously and returns false when the write fails, which becomes this
        // method's result. A null price category is stored as 0, as in setPricecategoryId.
        return prefs.edit().putLong(PREF_BOOTH_ID, booth.getId()).putString(PREF_BOOTH_NAME, booth.getName())
                .putLong(PREF_LOCATION_ID, location.getId())
                .putLong(PREF_PRICECATEGORY_ID, booth.getPricecategory_id() == null ? 0 : booth.getPricecategory_id())
                .commit();
    }

    public long getPricecategoryId() {
        return prefs.getLong(PREF_PRICECATEGORY_ID, 0);
    }

    /** The open cashbook of this cashdesk. */
    public long getCashbookId() {
        // Reads 0 until setCashbookId has stored an id.
        return prefs.getLong(PREF_CASHBOOK_ID, 0);
    }

    public void setCashbookId(long cashbookId) {
        prefs.edit().putLong(PREF_CASHBOOK_ID, cashbookId).apply();
    }
}

