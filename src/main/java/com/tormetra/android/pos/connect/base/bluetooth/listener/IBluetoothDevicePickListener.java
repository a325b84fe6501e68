/*
 * Receives the key, name and address of the device the user picked.
 */
package com.tormetra.android.pos.connect.base.bluetooth.listener;

public interface IBluetoothDevicePickListener {
    void onDevicePicked(String key, String deviceName, String deviceAddress);
}
