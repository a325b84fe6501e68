/*
 * Wires two preferences by key: the booth entry opens SelectBoothFragment, and the receipt printer
 * entry asks the host activity's Bluetooth extension to pick a device. refreshPreferences
 * recomputes both summaries on create, on every resume, and on every shared-preference change
 * while the fragment is resumed. The change listener is registered in onResume and removed in
 * onPause. Either key may be missing from the screen and is then skipped.
 */
package com.tormetra.android.pos.view.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tormetra.android.pos.connect.base.bluetooth.BluetoothSettings;
import com.tormetra.android.pos.connect.base.bluetooth.app.IBluetoothActivity;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;

/**
 * Base of the settings fragments: the booth choice and the receipt printer choice, whose summaries
 * show the saved values and follow their changes.
 */
public abstract class WiposPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key of the booth entry on the screen; the booth name shown comes from a different key,
     * WicashPreferencesRepository.PREF_BOOTH_NAME.
     */
    public static final String PREF_BOOTH = "pref_booth";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preference booth = findPreference(PREF_BOOTH);
        if (booth != null) {
            booth.setOnPreferenceClickListener(p -> {
                // A second tap while the dialog is up finds it by its tag, so no duplicate opens.
                if (getParentFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG) == null) {
                    new SelectBoothFragment().show(getParentFragmentManager(), SelectBoothFragment.FRAGTAG);
                }
                return true;
            });
        }
        Preference printer = findPreference(BluetoothSettings.PREF_RECEIPT_PRINTER);
        if (printer != null) {
            printer.setOnPreferenceClickListener(p -> {
                ((IBluetoothActivity) requireActivity()).getBluetoothExtension().pickDevice(p.getKey());
                return true;
            });
        }
        refreshPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        refreshPreferences();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume, so no change
        // callback reaches a paused fragment.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change refreshes both summaries; key is not checked.
        refreshPreferences();
    }

    /** Re-reads the saved booth and printer into the summaries. */
    public void refreshPreferences() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        setSummary(PREF_BOOTH, prefs.getString(WicashPreferencesRepository.PREF_BOOTH_NAME, null), "Kein Stand gewählt");
        setSummary(BluetoothSettings.PREF_RECEIPT_PRINTER, BluetoothSettings.getDeviceName(requireContext(), BluetoothSettings.PREF_RECEIPT_PRINTER), "Kein Drucker gewählt");
    }

    private void setSummary(String key, String value, String fallback) {
        Preference preference = findPreference(key);
        if (preference != null) {
            // A null value, for example when no booth is saved yet, shows the fallback text
            // instead.
            preference.setSummary(value == null ? fallback : value);
        }
    }
}
