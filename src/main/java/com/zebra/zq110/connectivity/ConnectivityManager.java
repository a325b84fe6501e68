/*
 * Keeps at most one ConnectivityService alive and routes write and disconnect to it. Every connect
 * first stops the previous service, then creates the Bluetooth, network or USB service and gives
 * it the shared PrinterHandler, which receives all state and data messages. The connect,
 * disconnect, write and getMacAddress methods lock this object, so mService and mMacAddress always
 * change together. The find methods only post device sets and leave the current connection alone.
 */
package com.zebra.zq110.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.service.PrinterHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the one current connection (Bluetooth, network or USB); a new connect ends the previous
 * one. Search results go to the printer handler as MESSAGE_BLUETOOTH_DEVICE_SET (bonded Bluetooth
 * devices), MESSAGE_NETWORK_DEVICE_SET (network addresses) or MESSAGE_USB_DEVICE_SET (attached USB
 * devices), each a set, or null when empty.
 */
public class ConnectivityManager {

	private final Context mContext;
	private final PrinterHandler mHandler;
	private ConnectivityService mService;
	/**
	 * Set only after an address passes validation, and cleared by every disconnect, including the
	 * one at the start of each connect.
	 */
	private String mMacAddress;

	public ConnectivityManager(Context context, PrinterHandler printerHandler)
	{
		mContext = context;
		mHandler = printerHandler;
	}

	/** Bluetooth, by the device address. */
	public synchronized void connect(String macAddress)
	{
		disconnect();
		BluetoothService service = new BluetoothService(mHandler);
		// Stored before connecting, so a later disconnect can stop this service even while it is
		// still connecting.
		mService = service;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// checkBluetoothAddress accepts only upper-case hex pairs joined by colons, so a
		// lower-case address also lands here and the handler gets a toast and STATE_NONE.
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(macAddress))
		{
			service.connectionFailed();
			return;
		}
		mMacAddress = macAddress;
		service.connect(adapter.getRemoteDevice(macAddress), true);
	}

	public synchronized void connect(String ip, int port, int timeoutMilliSec)
	{
		disconnect();
		NetworkService service = new NetworkService(mHandler);
		mService = service;
		service.connect(ip, port, timeoutMilliSec);
	}

	/** The first attached USB device. */
	public synchronized void connect()
	{
		Set<UsbDevice> devices = usbDevices();
		// With no USB device a failing UsbService is still created, so the handler gets the same
		// toast and STATE_NONE as after a failed connect.
		if (devices == null)
		{
			disconnect();
			mService = new UsbService(mHandler, usbManager());
			mService.connectionFailed();
			return;
		}
		// The set is a HashSet, so when several devices are attached, which one comes first is not
		// defined.
		connect(devices.iterator().next());
	}

	public synchronized void connect(UsbDevice usbDevice)
	{
		disconnect();
		UsbService service = new UsbService(mHandler, usbManager());
		mService = service;
		service.connect(usbDevice);
	}

	public void findBluetoothPrinters()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Only devices that are already bonded are reported; no discovery is started.
		Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
		mHandler.obtainMessage(ZQ110.MESSAGE_BLUETOOTH_DEVICE_SET, devices == null || devices.isEmpty() ? null : devices).sendToTarget();
	}

	public void findNetworkPrinters(int timeoutMilliSec)
	{
		new BroadcastThread(mContext, mHandler, timeoutMilliSec).start();
	}

	public void findUsbPrinters()
	{
		mHandler.obtainMessage(ZQ110.MESSAGE_USB_DEVICE_SET, usbDevices()).sendToTarget();
	}

	/** The Bluetooth address of the current connection, null for the others. */
	public synchronized String getMacAddress()
	{
		return mMacAddress;
	}

	public synchronized void disconnect()
	{
		if (mService != null)
		{
			mService.stop();
			mService = null;
		}
		mMacAddress = null;
	}

	public synchronized void write(byte[] data)
	{
		if (mService != null)
		{
			mService.write(data);
		}
	}

	private UsbManager usbManager()
	{
		return (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}

	private Set<UsbDevice> usbDevices()
	{
		UsbManager manager = usbManager();
		Set<UsbDevice> devices = manager == null ? null : new HashSet<>(manager.getDeviceList().values());
		return devices == null || devices.isEmpty() ? null : devices;
	}
}
