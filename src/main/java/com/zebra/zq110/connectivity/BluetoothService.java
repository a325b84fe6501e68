/*
 * Opens a Bluetooth RFCOMM link to one device and relays its traffic through a Handler. connect()
 * stops any existing worker threads and starts a ConnectThread, which opens the socket away from
 * the caller's thread and passes it to connected(). connected() then starts a ConnectedThread that
 * turns incoming bytes into MESSAGE_READ messages and sends outgoing bytes in paced chunks. The
 * mConnectThread and mConnectedThread fields are shared by the caller and the worker threads, and
 * they are replaced under the service's monitor. Failures while connecting or reading go to
 * connectionFailed() and connectionLost().
 */
package com.zebra.zq110.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.utility.Utility;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public final class BluetoothService extends ConnectivityService 
{
	private static final String TAG = "BluetoothService";

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord; only the secure branch uses
	 * it, since the insecure branch connects by channel number.
	 */
	private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");

	/**
	 * Used only to stop discovery before each connection attempt.
	 */
	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * The handler goes to the base class and is the mHandler that receives every message posted
	 * below.
	 */
	BluetoothService(Handler handler) 
	{
		super(handler);
	}

	/**
	 * Cancels any pending attempt and any live link before starting a new one, so only one socket
	 * is open at a time. STATE_CONNECTING is set after the new thread has started.
	 */
	synchronized void connect(BluetoothDevice device, boolean secure)
	{
		if (D) Log.d(TAG, "connect to: " + device);

		if (mConnectThread != null) 
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) 
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(ZQ110.STATE_CONNECTING);
	}

	/**
	 * Called from ConnectThread once its socket is open. It replaces any reader, posts
	 * MESSAGE_DEVICE_NAME with the device name, and only then sets STATE_CONNECTED.
	 */
	synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType)
	{
		if (D) Log.d(TAG, "connected, Socket Type: " + socketType);

		if (mConnectThread != null)
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) 
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectedThread = new ConnectedThread(socket, socketType);
		mConnectedThread.start();

		// The reader thread is already running here, so a MESSAGE_READ can reach the handler
		// before the device name does.
		connected(device.getName());
	}

	/**
	 * Creates the socket in the constructor, on the caller's thread, and performs the blocking
	 * connect in run(), on its own thread.
	 */
	private class ConnectThread extends ConnectivityService.ConnectThread
	{
		private final BluetoothDevice mmDevice;
		private final BluetoothSocket mmSocket;
		private String mSocketType;

		ConnectThread(BluetoothDevice device, boolean secure) 
		{
			mmDevice = device;
			BluetoothSocket tmp = null;
			// mSocketType only labels log lines and the thread name, and is passed on to
			// ConnectedThread.
			mSocketType = secure ? "Secure" : "Insecure";

			try 
			{
				if (secure) 
				{
					tmp = device.createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
				} 
				else 
				{
					// Insecure RFCOMM socket on channel 1, created via reflection
					try 
					{
						// Each reflective failure is logged and caught here, leaving tmp null,
						// which run() then reports as a failed connection.
						Method m = device.getClass().getMethod("createInsecureRfcommSocket",
								new Class[] { int.class });
						tmp = (BluetoothSocket) m.invoke(device, 1);
					} 
					catch (SecurityException e) 
					{
						e.printStackTrace();
						SentryLogcatAdapter.e(TAG, "Class.getMethod() " + e);
					} 
					catch (NoSuchMethodException e) 
					{
						e.printStackTrace();
						SentryLogcatAdapter.e(TAG, "Class.getMethod() " + e);
					} 
					catch (IllegalArgumentException e) 
					{
						e.printStackTrace();
						SentryLogcatAdapter.e(TAG, "Method.invoke(): " + e);
					} 
					catch (IllegalAccessException e) 
					{
						e.printStackTrace();
						SentryLogcatAdapter.e(TAG, "Method.invoke(): " + e);
					} 
					catch (InvocationTargetException e) 
					{
						e.printStackTrace();
						SentryLogcatAdapter.e(TAG, "Method.invoke(): " + e);
					}
				}
			} 
			catch (IOException e) 
			{
				// Only the secure branch can reach this catch; on the reflective branch an
				// IOException thrown by the method arrives wrapped in InvocationTargetException.
				SentryLogcatAdapter.e(TAG, "Socket Type: " + mSocketType + " create() failed", e);
			}

			mmSocket = tmp;
		}

		@Override
		public void run() 
		{
			if (D) Log.i(TAG, "BEGIN mConnectThread SocketType: " + mSocketType);
			setName("ConnectThread" + mSocketType);

			// An ongoing discovery scan slows or disrupts RFCOMM connection setup, so it is
			// stopped first.
			mAdapter.cancelDiscovery();

			// The constructor leaves the socket null when it could not be created.
			if (mmSocket == null)
			{
				connectionFailed();
				return;
			}

			try 
			{
				// Blocks until the link is up or fails; cancel() closing the socket from another
				// thread also ends it with an IOException, which leads to connectionFailed().
				mmSocket.connect();
			} 
			catch (IOException e) 
			{
				try 
				{
					mmSocket.close();
				} 
				catch (IOException e2) 
				{
					SentryLogcatAdapter.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
				}

				connectionFailed();

				return;
			}

			// Cleared under the service lock before the handover, because connected() cancels any
			// non-null mConnectThread, and that would close the very socket being passed to it.
			synchronized (BluetoothService.this)
			{
				mConnectThread = null;
			}

			connected(mmSocket, mmDevice, mSocketType);
		}

		@Override
		void cancel() 
		{
			// Nothing to close when socket creation failed.
			if (mmSocket == null) return;
			try 
			{
				mmSocket.close();
			} 
			catch (IOException e)
			{
				SentryLogcatAdapter.e(TAG, "close() of connect " + mSocketType + "socket failed", e);
			}
		}
	}

	/**
	 * Owns the open socket: run() reads until the stream ends or fails, write() sends, and
	 * cancel() closes the socket so that a blocked read throws and run() exits.
	 */
	private class ConnectedThread extends ConnectivityService.ConnectedThread 
	{
		private final BluetoothSocket mmSocket;

		private final InputStream mmInStream;

		private final OutputStream mmOutStream;

		ConnectedThread(BluetoothSocket socket, String socketType) 
		{
			if (D) Log.d(TAG, "create ConnectedThread: " + socketType);
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try 
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} 
			catch (IOException e) 
			{
				SentryLogcatAdapter.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		@Override
		public void run() 
		{
			if (D) Log.i(TAG, "BEGIN mConnectedThread");
			// The buffer is reused for every read, so each message carries a copy of only the
			// first bytes entries.
			byte[] buffer = new byte[1024];
			int bytes;

			while (true) 
			{
				try 
				{
					bytes = mmInStream.read(buffer);
					// A count of -1 means the remote end closed the stream.
					if (bytes < 0) 
					{
						connectionLost();
						return;
					}
					
					if (D) {
						String readHex = Utility.toHexString(Utility.copyOfRange(buffer, 0, bytes));
						Log.d(TAG, "[" + bytes + "] read(" + readHex + ")");
					}
					// arg1 holds the byte count and arg2 is unused.
					mHandler.obtainMessage(ZQ110.MESSAGE_READ, bytes, -1, Utility.copyOfRange(buffer, 0, bytes)).sendToTarget();  
				} 
				catch (IOException e) 
				{
					if (D) SentryLogcatAdapter.w(TAG, "disconnected", e);
					connectionLost();
					break;
				}
			}
		}

		/**
		 * Chunk size in bytes for large writes; SLEEP_TIME is the pause in milliseconds after each
		 * chunk or single write.
		 */
		private static final int MAX_PACKET_SIZE = 256; 

		private final int SLEEP_TIME = 50;

		@Override
		void write(byte[] buffer) 
		{
			try 
			{
				int offset = 0;
				// Large payloads are sent in chunks with a pause after each one
				if (buffer.length > MAX_PACKET_SIZE)
				{
					while(offset < buffer.length)
					{
						int length;
						// Example with 600 bytes: chunks of 256 at offset 0, 256 at offset 256 and
						// 88 at offset 512; offset then reaches 768 and the loop ends after three
						// pauses, about 150 ms.
						if ((offset + MAX_PACKET_SIZE) > buffer.length)
						{
							length = buffer.length - offset;
						}
						else
						{
							length = MAX_PACKET_SIZE;
						}
						mmOutStream.write(buffer, offset, length);

						try 
						{
							Thread.sleep(SLEEP_TIME);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}

						offset += MAX_PACKET_SIZE;					
					}
				}
				else
				{
					// Payloads of 256 bytes or fewer go out in one write, which is still followed
					// by one pause.
					mmOutStream.write(buffer);

					try 
					{
						Thread.sleep(SLEEP_TIME);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}

				// MESSAGE_WRITE is posted only if every write succeeded.
				mHandler.obtainMessage(ZQ110.MESSAGE_WRITE, -1,-1, buffer).sendToTarget();
			} 
			catch (IOException e)
			{
				// A failed write is only logged here; a broken link is reported by the read loop.
				SentryLogcatAdapter.e(TAG, "Exception during write", e);
			} 
		}

		@Override
		void cancel() 
		{
			try 
			{
				// Closing the socket makes the blocked read in run() throw, which ends that loop
				// through connectionLost().
				mmSocket.close();
			} 
			catch (IOException e) 
			{
				SentryLogcatAdapter.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
