/*
 * Tracks which networks are up. start takes one snapshot of every network from ConnectivityManager
 * and builds a CONNECTIVITY_CHANGE receiver that keeps the same state current afterwards. resume
 * and pause register and unregister that receiver, so start must have run before resume. The
 * snapshot and the receiver share the static Wi-Fi flag read by isWifiAvailable and the per-type
 * availability map. A registered callback is posted to the UI thread when Wi-Fi is found available
 * at start or when the flag flips later.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class bfgReachability
{

	/**
	 * Maps a network type name to its last reported availability; a later report for the same name
	 * replaces the earlier one.
	 */
	private static HashMap<String, Boolean> m_AvailableNetworks = new HashMap<String, Boolean>();
	private static IntentFilter m_NetworkStateChangedFilter = null;
	private static BroadcastReceiver m_NetworkStateIntentReceiver = null;
	private static boolean m_bWifiAvailable = false;

	/**
	 * Returns true when some interface carries a non-loopback IPv4 address. No connection is
	 * attempted, so an address on a local-only network also counts.
	 */
	public static boolean isInternetReachable()
	{
		String ipAddress = null;
		Enumeration<NetworkInterface> networkInterfaceEnum = null;
		
		try
		{
			networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
			// The outer loop stops at the first interface that yields an address; within that
			// interface the last matching address wins.
			while (ipAddress == null && networkInterfaceEnum.hasMoreElements()) {
				Enumeration<InetAddress> inetAddressEnum = networkInterfaceEnum
						.nextElement().getInetAddresses();
				while (inetAddressEnum.hasMoreElements()) {
					InetAddress inetAddress = inetAddressEnum.nextElement();
					ipAddress = inetAddress instanceof Inet4Address
							&& !inetAddress.isLoopbackAddress() ? inetAddress
							.getHostAddress() : ipAddress;
				}
			}

		}
		catch (SocketException ex)
		{
			// ipAddress stays null here, so the method returns false.
			Log.v("bfgReachability", "error, permissions android.permission.INTERNET and android.permission.ACCESS_NETWORK_STATE are missing from the manifest");

		}

		return ipAddress != null && ipAddress.length() > 0;
	}

	public static boolean isWifiAvailable()
	{
		return m_bWifiAvailable;
	}

	protected static void pause()
	{
		bfgLib.getActivity().unregisterReceiver(m_NetworkStateIntentReceiver);
	}

	protected static void resume()
	{
		bfgLib.getActivity().registerReceiver(m_NetworkStateIntentReceiver, m_NetworkStateChangedFilter);
	}

	private static Runnable m_wifiStatusChangeRunnable = null;
	public static void setWifiStatusChangeCallback(Runnable b)
	{
		m_wifiStatusChangeRunnable = b;
	}

	protected static void start() {
		if (m_NetworkStateChangedFilter == null) {
			m_NetworkStateChangedFilter = new IntentFilter();
			m_NetworkStateChangedFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            ConnectivityManager cm = (ConnectivityManager) bfgLib.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] nis = cm.getAllNetworkInfo();
			String name = null;
			boolean available = false;

			// If several entries are of the Wi-Fi type, the last one decides m_bWifiAvailable.
			for ( int i=0; i < nis.length; i++ ) {

				name = nis[i].getTypeName();
				available = nis[i].isAvailable();

				if(nis[i].getType() == ConnectivityManager.TYPE_WIFI)
					m_bWifiAvailable = available;

				try	{
					m_AvailableNetworks.put(name, available);
				} catch(Exception e) {};

				Log.v("bfgReachability", name + " network is " + (available?"available":"disconnected"));
			}

			// The callback is posted only when Wi-Fi is available; a start with Wi-Fi down leaves
			// it uncalled.
			if ( m_bWifiAvailable && m_wifiStatusChangeRunnable != null )
				bfgUtils.postRunnable(m_wifiStatusChangeRunnable);

		}

		// initialize keeping track of network changes here
		if (m_NetworkStateIntentReceiver == null) {
			m_NetworkStateIntentReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {

					if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						NetworkInfo nInfo = intent.getParcelableExtra("networkInfo");

						String name = nInfo.getTypeName();
						boolean available = nInfo.isAvailable();
						boolean oldwifi = m_bWifiAvailable;

						// Only a Wi-Fi report can change the flag, so a mobile change never
						// triggers the callback below.
						if(nInfo.getType() == ConnectivityManager.TYPE_WIFI)
							m_bWifiAvailable = available;

						try {
							m_AvailableNetworks.put(name, available);
						} catch (Exception e) {
						};

						Log.v("bfgReachability", name + " network is now " + (available?"available":"disconnected"));
						
						// These get this one network's availability, not the overall state: a
						// mobile network dropping passes false even while Wi-Fi is up.
						udidTracker.networkStateChanged(available);
						bfgAds.networkStateChanged(available);
						
						// notify only when the wifi state actually changed
						if (m_bWifiAvailable != oldwifi && m_wifiStatusChangeRunnable != null)
							bfgUtils.postRunnable(m_wifiStatusChangeRunnable);

					}
				}
			};
		}	
	}

	protected static void stop()
	{
	}
	
}
