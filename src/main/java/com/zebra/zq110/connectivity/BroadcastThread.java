/*
 * Finds devices on the local network by broadcasting UDP search requests and collecting the IPv4
 * addresses carried in their replies. run() starts two DatagramSocketThread searchers, one for
 * each request and reply format with its own ports, plus a waiter thread. Each searcher binds its
 * local port, starts a sender thread that repeats its request until stopped, and receives replies
 * until a receive times out. Replies with a known prefix add their embedded address to the shared
 * mIpAdressSet under its lock. A CountDownLatch of two links these pieces: each listener counts
 * down when it ends, and after both counts or mTimeout the waiter stops the searchers and posts
 * the result.
 */
package com.zebra.zq110.connectivity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.utility.Utility;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Searches for devices on two UDP protocols at once. Results go to the handler as
 * MESSAGE_NETWORK_DEVICE_SET, carrying a set of dotted IPv4 strings, or null if nothing answered.
 */
public final class BroadcastThread extends Thread
{
	private static final boolean D = ZQ110.D;
	private static final String TAG = "BroadcastThread";
	
	/**
	 * One count per searcher, taken in the finally of listenForResponses; a searcher that cannot
	 * bind its port returns before that point, so the waiter then ends only by timeout.
	 */
	private final CountDownLatch mCountDownLatch;

	private DatagramSocketThread mWlanDatagramSocketThread;

	private DatagramSocketThread mLanDatagramSocketThread;

	/**
	 * Each protocol pairs a request string, a local port bound for both sending and receiving, the
	 * remote port the request is sent to, and a prefix that marks a reply.
	 */
	private static final String WLAN_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
	private static final int WLAN_LOCAL_PORT = 9000;
	private static final int WLAN_REMOTE_PORT = 3337 ;

	private static final String WLAN_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";	

	private static final String LAN_SEARCH_REQUEST = "FIND";
	private static final int LAN_LOCAL_PORT = 48780;
	private static final int LAN_REMOTE_PORT = 48781;
	
	private static final String LAN_SEARCH_RESPONSE = "IMIN";

	private final Handler mHandler;

	private Context mContext;
	/**
	 * Milliseconds, used both as the overall wait in the waiter and as the receive timeout of each
	 * socket.
	 */
	private final int mTimeout;
	private WifiManager.MulticastLock mMulticastLock;

	/**
	 * A set, so a device that answers the repeated requests many times is listed once; it is
	 * written by both listener threads and read by the waiter, always under its own lock.
	 */
	private final HashSet<String> mIpAdressSet;

	public BroadcastThread(Context context, Handler handler, int timeout)
	{
		mCountDownLatch = new CountDownLatch(2);

		mContext = context;
		mHandler = handler;
		mTimeout = timeout;
		mIpAdressSet = new HashSet<String>();
	}

	@Override
	public void run() 
	{
		// Both searchers use the WifiManager to work out the subnet broadcast address.
		mWlanDatagramSocketThread = new DatagramSocketThread((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE), true);
		mWlanDatagramSocketThread.start();

		mLanDatagramSocketThread = new DatagramSocketThread((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE), false);
		mLanDatagramSocketThread.start();

		// Waits for both searches to finish (or the timeout), then reports the found addresses
		new Thread(new Runnable() {

			@Override
			public void run() 
			{
				try {
					// Returns after both countdowns or after mTimeout ms, and the code below
					// proceeds the same way in either case.
					mCountDownLatch.await(mTimeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// mStop ends both the sender and listener loops, and interrupt() wakes a thread
				// that is sleeping; a listener blocked in receive() ends at its own socket
				// timeout.
				mWlanDatagramSocketThread.mStop = true;
				mLanDatagramSocketThread.mStop = true;

				mWlanDatagramSocketThread.interrupt();
				mWlanDatagramSocketThread = null;
				mLanDatagramSocketThread.interrupt();
				mLanDatagramSocketThread = null;
				// An empty result is sent as null, so the receiver must check for null rather than
				// for an empty set. A copy is sent, since a late reply may still add to the set.
				HashSet<String> found;
				synchronized (mIpAdressSet)
				{
					found = new HashSet<String>(mIpAdressSet);
				}
				if (found.size() == 0)
				{
					found = null;
				}
				mHandler.obtainMessage(ZQ110.MESSAGE_NETWORK_DEVICE_SET, found).sendToTarget();
			}
		}).start();
	}

	private class DatagramSocketThread extends Thread
	{
		final int mLocalPort;
		final int mRemotePort;
		final String mSearchRequest;
		private final WifiManager mWifi;

		/**
		 * Volatile, so the waiter's write is seen by the sender and listener threads without
		 * locking.
		 */
		volatile boolean mStop;

		DatagramSocketThread(WifiManager wifi, boolean isWlan)
		{
			if(isWlan)
			{
				mLocalPort = WLAN_LOCAL_PORT;
				mRemotePort = WLAN_REMOTE_PORT;
				mSearchRequest = WLAN_SEARCH_REQUEST;
				setName("WLAN search thread");
			}
			else
			{
				mLocalPort = LAN_LOCAL_PORT;
				mRemotePort = LAN_REMOTE_PORT;
				mSearchRequest = LAN_SEARCH_REQUEST;
				setName("LAN search thread");
			}
			if (D) Log.i(TAG, getName() + " begins");
			mWifi = wifi;
		}

		@Override
		public void run()
		{
			DatagramSocket datagramSocket = null;
			try 
			{
				// Binds a fixed local port; if the port is already taken, a SocketException ends
				// this searcher here.
				datagramSocket = new DatagramSocket(mLocalPort);
				datagramSocket.setBroadcast(true);
				// With this timeout, receive() throws SocketTimeoutException after mTimeout ms
				// with no packet, and that is the normal end of listening.
				datagramSocket.setSoTimeout(mTimeout);
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
				if (D) SentryLogcatAdapter.e(TAG, "Could not send discovery request", e);
				if (datagramSocket != null)
				{
					datagramSocket.close();
				}
				return;
			}

			try 
			{
				// Returns at once after starting the sender thread, so requests keep going out on
				// the same socket while this thread listens.
				sendDiscoveryRequest(datagramSocket);
				listenForResponses(datagramSocket);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				if (D) SentryLogcatAdapter.e(TAG, "Could not send discovery request", e);
			}

			// After the close, any sends the sender thread still attempts throw inside its loop
			// and are caught there.
			datagramSocket.close();
		}

		private void sendDiscoveryRequest(final DatagramSocket datagramSocket) 
		{
			new Thread(new Runnable() {

				@Override
				public void run() 
				{
					// Sends the request about once per millisecond until the waiter sets mStop.
					while(!mStop)
					{
						if (D) Log.d(TAG, "Sending data " + mSearchRequest);

						try 
						{
							DatagramPacket packet = new DatagramPacket(mSearchRequest.getBytes(), mSearchRequest.getBytes().length, getBroadcastAddress(), mRemotePort);
							datagramSocket.send(packet);

							// A second copy goes to the limited broadcast address, in addition to
							// the subnet one.
							packet = new DatagramPacket(mSearchRequest.getBytes(), mSearchRequest.getBytes().length, InetAddress.getByName("255.255.255.255"), mRemotePort);
							datagramSocket.send(packet);
						} 
						catch (UnknownHostException e) 
						{
							e.printStackTrace();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						try 
						{
							Thread.sleep(1);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

		private InetAddress getBroadcastAddress() throws IOException 
		{
			DhcpInfo dhcp = mWifi.getDhcpInfo();
			if (dhcp == null) 
			{
				if (D) Log.d(TAG, "Could not get dhcp info");
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
			{
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}

			return InetAddress.getByAddress(quads);
		}

		private void listenForResponses(DatagramSocket datagramSocket) throws IOException 
		{
			long ts = System.currentTimeMillis();
			byte[] buffer = new byte[1024];
			try 
			{
				while(!mStop)
				{
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					datagramSocket.receive(packet);
					if (D) 
					{
						String s = new String(packet.getData(), 0, packet.getLength());
						Log.d(TAG, "Packet received after " + (System.currentTimeMillis() - ts) + " " + s);
						Log.d(TAG, Utility.toHexString(packet.getData(),0, packet.getLength()));
					}
					// The payload is copied to its exact length because the buffer is reused; the
					// sender's address is used only for logging, since the device address is read
					// from the payload.
					parseResponse(Utility.copyOfRange(packet.getData(), 0, packet.getLength()), ((InetSocketAddress) packet.getSocketAddress()).getAddress());
					try 
					{
						Thread.sleep(1);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			} 
			catch (SocketTimeoutException e) 
			{
				e.printStackTrace();
				if (D) Log.d(TAG, "Receive timed out");
			}
			finally
			{
				if (D) Log.i(TAG, "CountDownLatch.countDown()");
				// In finally, so the count is taken on a timeout, on a stop or on an IOException
				// alike.
				mCountDownLatch.countDown();
			}
		}

		private void parseResponse(byte[] data, InetAddress address) throws IOException 
		{
			// The text form is used only to match the prefix; the address is read from the raw
			// bytes.
			String response = new String(data);
			if (D) Log.d(TAG, "Receive \"" + response + "\" from " + address);
			if(response.startsWith(WLAN_SEARCH_RESPONSE))
			{
				// IPv4 address is at bytes 24..27 of the WLAN response
				if (data.length < 28)
				{
					if (D) Log.d(TAG, "WLAN response too short: " + data.length);
					return;
				}
				StringBuffer buffer = new StringBuffer();
				for(int index = 24; index < 28; index++)
				{
					buffer.append((data[index] & 0xFF));
					if(index < 27)
					{
						buffer.append('.');
					}
				}
				synchronized (mIpAdressSet)
				{
					mIpAdressSet.add(buffer.toString());
				}
			}
			else if(response.startsWith(LAN_SEARCH_RESPONSE))
			{
				// IPv4 address is at bytes 10..13 of the LAN response
				if (data.length < 14)
				{
					if (D) Log.d(TAG, "LAN response too short: " + data.length);
					return;
				}
				StringBuffer buffer = new StringBuffer();
				for(int index = 10; index < 14; index++)
				{
					buffer.append((data[index] & 0xFF));
					if(index < 13)
					{
						buffer.append('.');
					}
				}
				synchronized (mIpAdressSet)
				{
					mIpAdressSet.add(buffer.toString());
				}
			}
		}			
	}
}
