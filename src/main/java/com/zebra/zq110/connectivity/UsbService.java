/*
 * Opens the device, claims a suitable interface and starts a ConnectedThread that polls the bulk
 * IN endpoint, if there is one, and writes through the bulk OUT endpoint in chunks. connect runs
 * on the caller's thread and leaves mConnectThread unused. On success it posts the device name and
 * STATE_CONNECTED; otherwise it closes the connection and calls connectionFailed.
 */
package com.zebra.zq110.connectivity;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.utility.Utility;

/**
 * USB variant of ConnectivityService: bulk transfers on the first interface that has a bulk OUT
 * endpoint. The caller must hold the USB permission for the device.
 */
final class UsbService extends ConnectivityService
{
	private static final int TIMEOUT = 5000;

	private final UsbManager mUsbManager;

	UsbService(Handler handler, UsbManager usbManager)
	{
		super(handler);
		mUsbManager = usbManager;
	}

	synchronized void connect(UsbDevice device)
	{
		setState(ZQ110.STATE_CONNECTING);
		// Without permission, openDevice is not called and connection stays null, which skips the
		// interface loop and goes straight to connectionFailed.
		UsbDeviceConnection connection = mUsbManager.hasPermission(device) ? mUsbManager.openDevice(device) : null;
		for (int i = 0; connection != null && i < device.getInterfaceCount(); i++)
		{
			UsbInterface intf = device.getInterface(i);
			UsbEndpoint in = null, out = null;
			for (int e = 0; e < intf.getEndpointCount(); e++)
			{
				UsbEndpoint ep = intf.getEndpoint(e);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
				// Any bulk endpoint that is not OUT is taken as IN; if there are several, the last
				// one found wins.
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep; else in = ep;
			}
			// The true argument lets claimInterface detach a kernel driver from the interface if
			// needed.
			if (out != null && connection.claimInterface(intf, true))
			{
				mConnectedThread = new ConnectedThread(connection, in, out);
				mConnectedThread.start();
				connected(device.getProductName() != null ? device.getProductName() : device.getDeviceName());
				return;
			}
		}
		if (connection != null) connection.close();
		connectionFailed();
	}

	private class ConnectedThread extends ConnectivityService.ConnectedThread
	{
		private final UsbDeviceConnection mmConnection;
		private final UsbEndpoint mmIn;
		private final UsbEndpoint mmOut;
		private volatile boolean mmClosed;

		ConnectedThread(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out)
		{
			mmConnection = connection;
			mmIn = in;
			mmOut = out;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[1024];
			while (mmIn != null && !mmClosed)
			{
				// The 200 ms timeout means the loop checks mmClosed at least that often; timeouts
				// and errors return a negative count, which is ignored.
				int bytes = mmConnection.bulkTransfer(mmIn, buffer, buffer.length, 200);
				if (bytes > 0)
				{
					mHandler.obtainMessage(ZQ110.MESSAGE_READ, bytes, -1, Utility.copyOfRange(buffer, 0, bytes)).sendToTarget();
				}
			}
		}

		@Override
		synchronized void write(byte[] buffer)
		{
			for (int offset = 0; offset < buffer.length; )
			{
				// At most 16384 bytes per transfer: 40000 bytes go out as 16384, 16384 and 7232
				// when each call sends everything it is given.
				int sent = mmConnection.bulkTransfer(mmOut, buffer, offset, Math.min(16384, buffer.length - offset), TIMEOUT);
				if (sent < 0)
				{
					connectionLost();
					return;
				}
				offset += sent;
			}
			mHandler.obtainMessage(ZQ110.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
		}

		@Override
		void cancel()
		{
			mmClosed = true;
			mmConnection.close();
		}
	}
}
