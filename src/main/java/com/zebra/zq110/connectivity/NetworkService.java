/*
 * Connects a TCP socket on a ConnectThread, then passes the open socket to a ConnectedThread that
 * reads until the stream ends and queues writes on a single-thread executor. The handover happens
 * under the service lock, and only if stop has not replaced mConnectThread in the meantime;
 * otherwise the new socket is closed again. A read loop that ends, whether at end of stream or
 * through the exception a closed socket gives, reports connectionLost.
 */
package com.zebra.zq110.connectivity;

import android.os.Handler;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.utility.Utility;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP variant of ConnectivityService. Writes go out in order on a thread of their own, since
 * Android forbids network I/O on the main thread.
 */
final class NetworkService extends ConnectivityService
{
	private static final String TAG = "NetworkService";

	NetworkService(Handler handler)
	{
		super(handler);
	}

	synchronized void connect(String ip, int port, int timeoutMilliSec)
	{
		mConnectThread = new ConnectThread(ip, port, timeoutMilliSec);
		mConnectThread.start();
		// connectionFailed and connected both wait for this lock through setState, so
		// STATE_CONNECTING always reaches the handler before the result.
		setState(ZQ110.STATE_CONNECTING);
	}

	private class ConnectThread extends ConnectivityService.ConnectThread
	{
		private final Socket mmSocket = new Socket();
		private final String mmIp;
		private final int mmPort;
		private final int mmTimeout;

		ConnectThread(String ip, int port, int timeout)
		{
			mmIp = ip;
			mmPort = port;
			mmTimeout = timeout;
		}

		@Override
		public void run()
		{
			setName("ConnectThread " + mmIp);
			try
			{
				mmSocket.connect(new InetSocketAddress(mmIp, mmPort), mmTimeout);
			}
			catch (IOException | IllegalArgumentException e)
			{
				cancel();
				connectionFailed();
				return;
			}
			synchronized (NetworkService.this)
			{
				if (mConnectThread != this) // stopped meanwhile
				{
					cancel();
					return;
				}
				mConnectThread = null;
				mConnectedThread = new ConnectedThread(mmSocket);
				mConnectedThread.start();
			}
			connected(mmIp);
		}

		@Override
		void cancel()
		{
			try
			{
				mmSocket.close();
			}
			catch (IOException e)
			{
				SentryLogcatAdapter.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends ConnectivityService.ConnectedThread
	{
		private final Socket mmSocket;
		private final ExecutorService mmWriter = Executors.newSingleThreadExecutor();

		ConnectedThread(Socket socket)
		{
			mmSocket = socket;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[1024];
			try
			{
				InputStream in = mmSocket.getInputStream();
				int bytes;
				// read returns -1 at end of stream, which ends the loop; the buffer is reused, so
				// each message gets its own copy of the bytes read.
				while ((bytes = in.read(buffer)) >= 0)
				{
					mHandler.obtainMessage(ZQ110.MESSAGE_READ, bytes, -1, Utility.copyOfRange(buffer, 0, bytes)).sendToTarget();
				}
			}
			catch (IOException e)
			{
				if (D) SentryLogcatAdapter.w(TAG, "disconnected", e);
			}
			connectionLost();
		}

		@Override
		synchronized void write(final byte[] buffer)
		{
			// Once cancel has shut the executor down, later writes are dropped; this method holds
			// the same lock as cancel, so execute is never called after shutdown, which would
			// throw RejectedExecutionException.
			if (mmWriter.isShutdown()) return;
			mmWriter.execute(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						mmSocket.getOutputStream().write(buffer);
						mHandler.obtainMessage(ZQ110.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
					}
					catch (IOException e)
					{
						SentryLogcatAdapter.e(TAG, "Exception during write", e);
					}
				}
			});
		}

		/** Closes the socket after the writes already queued. */
		@Override
		synchronized void cancel()
		{
			if (mmWriter.isShutdown()) return;
			mmWriter.execute(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						mmSocket.close();
					}
					catch (IOException e)
					{
						SentryLogcatAdapter.e(TAG, "close() of connected socket failed", e);
					}
				}
			});
			mmWriter.shutdown();
		}
	}
}
