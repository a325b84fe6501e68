/*
 * Base of the per-transport services: it keeps the connection state and the current connect and
 * connected threads, and turns every change into handler messages. Subclasses start their threads,
 * then call connected, connectionFailed or connectionLost; stop cancels whichever threads exist.
 * The state and both thread fields are guarded by this object's lock.
 */
package com.zebra.zq110.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zebra.zq110.ZQ110;

/**
 * One connection to a printer. The state (STATE_NONE, STATE_CONNECTING, STATE_CONNECTED) goes to
 * the handler as MESSAGE_STATE_CHANGE with the state in arg1; read bytes as MESSAGE_READ (count in
 * arg1, bytes in obj), finished writes as MESSAGE_WRITE, the device name as MESSAGE_DEVICE_NAME and
 * toasts as MESSAGE_TOAST.
 */
abstract class ConnectivityService {

	/**
	 * Copied from ZQ110.D when the class is initialised, so later changes to ZQ110.D are not seen
	 * here.
	 */
	static boolean D = ZQ110.D;

	final Handler mHandler;
	ConnectThread mConnectThread;
	ConnectedThread mConnectedThread;
	private int mState;

	ConnectivityService(Handler handler)
	{
		mHandler = handler;
	}

	synchronized void setState(int state)
	{
		mState = state;
		// Posted on every call, even when the state does not change, so receivers may see
		// STATE_NONE twice in a row, for example a failed connect followed by stop.
		mHandler.obtainMessage(ZQ110.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/** Posts MESSAGE_DEVICE_NAME with the device name, then sets STATE_CONNECTED. */
	void connected(String deviceName)
	{
		Message msg = mHandler.obtainMessage(ZQ110.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(ZQ110.KEY_STRING_DEVICE_NAME, deviceName);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(ZQ110.STATE_CONNECTED);
	}

	void connectionFailed()
	{
		toast("Unable to connect device");
		setState(ZQ110.STATE_NONE);
	}

	/** Reported only while connected, so closing the link in stop() reports nothing. */
	synchronized void connectionLost()
	{
		if (mState != ZQ110.STATE_CONNECTED) return;
		toast("Device connection was lost");
		setState(ZQ110.STATE_NONE);
	}

	private void toast(String text)
	{
		Message msg = mHandler.obtainMessage(ZQ110.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(ZQ110.KEY_STRING_TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Sets STATE_NONE first, then closes both threads. */
	synchronized void stop()
	{
		setState(ZQ110.STATE_NONE);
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
	}

	/** Writes only while connected. */
	void write(byte[] out)
	{
		ConnectedThread r;
		synchronized (this)
		{
			if (mState != ZQ110.STATE_CONNECTED || mConnectedThread == null) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	abstract static class ConnectThread extends Thread
	{
		abstract void cancel();
	}

	abstract static class ConnectedThread extends Thread
	{
		abstract void write(byte[] buffer);

		abstract void cancel();
	}
}
