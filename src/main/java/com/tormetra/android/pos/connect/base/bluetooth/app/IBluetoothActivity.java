/*
 * Lets code reach an activity's Bluetooth picking helper through this interface.
 */
package com.tormetra.android.pos.connect.base.bluetooth.app;

/** An activity that offers the Bluetooth device choice. */
public interface IBluetoothActivity {
    BluetoothActivityExtension getBluetoothExtension();
}
