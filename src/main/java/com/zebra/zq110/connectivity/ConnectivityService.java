package com.zebra.zq110.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zebra.zq110.ZQ110;

/**
 * One connection to a printer. The state (0 none, 1 connecting, 2 connected) goes to the handler
 * as message 1 with the state in arg1; read bytes as message 2 (count in arg1, bytes in obj),
 * finished writes as message 3, the device name as message 4 and toasts as message 5.
 */
abstract class ConnectivityService {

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
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	/** Posts message 4 with the device name, then sets state 2. */
	void connected(String deviceName)
	{
		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", deviceName);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(2);
	}

	void connectionFailed()
	{
		toast("Unable to connect device");
		setState(0);
	}

	/** Reported only while connected, so closing the link in stop() reports nothing. */
	synchronized void connectionLost()
	{
		if (mState != 2) return;
		toast("Device connection was lost");
		setState(0);
	}

	private void toast(String text)
	{
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/** Sets state 0 first, then closes both threads. */
	synchronized void stop()
	{
		setState(0);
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
			if (mState != 2 || mConnectedThread == null) return;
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
