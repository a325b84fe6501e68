/*
 * Stores and reads a chosen Bluetooth device in the default shared preferences, as two string
 * entries derived from one key.
 */
package com.tormetra.android.pos.connect.base.bluetooth;

import android.content.Context;

import androidx.preference.PreferenceManager;

/** The Bluetooth devices picked in settings, saved as name and address under the picking item's key. */
public class BluetoothSettings {

    /**
     * Key under which the receipt printer is stored. With the suffixes it yields
     * pref_receipt_printer_name and pref_receipt_printer_address.
     */
    public static final String PREF_RECEIPT_PRINTER = "pref_receipt_printer";
    public static final String NAME_SUFFIX = "_name";
    public static final String ADDRESS_SUFFIX = "_address";

    public static void saveDeviceSharedPreferences(Context context, String key, String deviceName, String deviceAddress) {
        // Both values go into one edit, so they change together. apply writes them asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key + NAME_SUFFIX, deviceName).putString(key + ADDRESS_SUFFIX, deviceAddress).apply();
    }

    public static String getDeviceName(Context context, String key) {
        // Returns null when nothing was saved under the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key + NAME_SUFFIX, null);
    }

    public static String getDeviceAddress(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key + ADDRESS_SUFFIX, null);
    }
}
