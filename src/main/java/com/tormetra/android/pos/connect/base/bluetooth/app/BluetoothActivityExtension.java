/*
 * Runs device picking for an activity. pickDevice checks the adapter, may ask for Bluetooth to be
 * enabled and resumes after the result, then lists the paired devices in a dialog. The host
 * activity must forward its onActivityResult here. It must also implement
 * IBluetoothDevicePickListener, because the pick is delivered by casting the activity. pendingKey
 * is the only state carried between the two calls.
 */
package com.tormetra.android.pos.connect.base.bluetooth.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.pos.connect.base.bluetooth.listener.IBluetoothDevicePickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a paired Bluetooth device for a key: asks to switch Bluetooth on, lists the
 * paired devices and hands the pick to the activity (an IBluetoothDevicePickListener).
 */
public class BluetoothActivityExtension {

    /**
     * Request code of the enable request. onActivityResult ignores every other code.
     */
    static final int REQUEST_ENABLE_BT = 4711;

    private final Activity activity;
    /**
     * Holds the key while the enable request is open and is cleared as soon as its result arrives.
     */
    private String pendingKey;

    public BluetoothActivityExtension(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    public void pickDevice(String key) {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            Dialog.info(activity, "Bluetooth", "Dieses Gerät hat kein Bluetooth.");
            return;
        }
        if (!adapter.isEnabled()) {
            // the list follows in onActivityResult once Bluetooth is on
            pendingKey = key;
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        // Copied into a list so that a tapped index maps back to its device. The order shown is
        // the iteration order of the bonded set.
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            Dialog.info(activity, "Bluetooth", "Es sind keine Geräte gekoppelt.");
            return;
        }
        String[] labels = devices.stream().map(d -> d.getName() + "\n" + d.getAddress()).toArray(String[]::new);
        new AlertDialog.Builder(activity).setTitle("Gerät wählen").setItems(labels, (dialog, which) -> {
            BluetoothDevice device = devices.get(which);
            ((IBluetoothDevicePickListener) activity).onDevicePicked(key, device.getName(), device.getAddress());
        }).setNegativeButton("Abbrechen", null).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ENABLE_BT) {
            return;
        }
        String key = pendingKey;
        pendingKey = null;
        // A refused request, or a result with no pending key, ends quietly. On success, pickDevice
        // runs again and checks the adapter anew.
        if (resultCode == Activity.RESULT_OK && key != null) {
            pickDevice(key);
        }
    }
}
