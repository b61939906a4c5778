/*
 * Builds a device identifier once, stores it in bfgSettings, and reports it together with the
 * app's package name to a web service with an HTTP GET. All static entry points go through
 * submitUDID, which creates the single instance on first use and then calls send. send checks a
 * persisted flag and network reachability, then posts on a new thread. A one-permit semaphore runs
 * those threads one at a time. Once a post succeeds, the flag is stored in memory and in settings,
 * and no later call posts again.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//-----------------------------------------------------------------------------

public class udidTracker {

	/**
	 * Created on the first submitUDID call. start, networkStateChanged and getUDID all reach it
	 * through that method.
	 */
	private static udidTracker g_Singleton = null;

	//-------------------------------------------------------------------------

	private String 		m_sDeviceID  = "";
	private String 		m_sPackageID = "";
	/**
	 * One permit: concurrent posting threads run their check-and-post step one after another.
	 */
	private Semaphore 	m_Sem		 = null;
	
	/**
	 * Mirrors the persisted "udid_sent" value. It is checked before a thread is started and again
	 * after the semaphore is taken.
	 */
	boolean 			m_bIDSent    = false;
	
	//-------------------------------------------------------------------------

	private udidTracker() {
		m_Sem        = new Semaphore(1);
		m_sDeviceID  = getDeviceID();
		m_sPackageID = bfgLib.getActivity().getPackageName();
	}
	
	//-------------------------------------------------------------------------
	
	private String getDeviceID() {
		// A stored ID is reused, so the value stays the same across launches once it has been
		// saved.
		String sDeviceID = bfgSettings.getValue("device_id_str");
		
		if (sDeviceID != null) {
			Log.v("udidTracker", "device ID: read from preferences");
		} else {
			Context  oContext	 = bfgLib.getAppContext();
			String   sAndroidID  = Settings.Secure.getString(oContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			Display  oDisplay	 = ((WindowManager) oContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			int 	 nWidth 	 = oDisplay.getWidth();
			int 	 nHeight 	 = oDisplay.getHeight();
			int 	 nOSVers 	 = Build.VERSION.SDK_INT;
			UUID	 oUUID;
			
			Log.v("udidTracker", "device ID: ANDROID_ID=" + sAndroidID);

			try {
				// A null ANDROID_ID or this one fixed value leads to a random UUID instead of one
				// derived from the ID.
				if (sAndroidID != null && !"9774d56d682e549c".equals(sAndroidID)) {
					Log.v("udidTracker", "device ID: use ANDROID_ID");
					oUUID = UUID.nameUUIDFromBytes(sAndroidID.getBytes("utf8"));
				} else {
					Log.v("udidTracker", "device ID: use random number");
					oUUID = UUID.randomUUID();
				}
			} catch (UnsupportedEncodingException e) {
				Log.v("udidTracker", "device ID: exception, using random number");
				oUUID = UUID.randomUUID();
			}
			
			long x;

			// Clamping and then decrementing maps width and height from 1..4096 to 0..4095 (12
			// bits each) and the SDK level from 1..256 to 0..255 (8 bits).
			if (nWidth	< 1   ) nWidth	= 1;
			if (nHeight < 1   ) nHeight	= 1;
			if (nWidth	> 4096) nWidth	= 4096;
			if (nHeight > 4096) nHeight	= 4096;

			if (nOSVers < 1  ) nOSVers = 1;
			if (nOSVers > 256) nOSVers = 256;

	        nWidth--;
	        nHeight--;
	        nOSVers--;

			// For example, 480x800 on SDK 10 gives 479, 799 and 9, so x = 0x09000000 | 0x31F000 |
			// 0x1DF = 0x0931F1DF, printed as "0931f1df".
			x = ((long) nOSVers << 24) | ((long) nHeight << 12) | nWidth;
			
			// %08x only sets a minimum width. Negative UUID halves print as 16 hex digits because
			// %x on a long uses two's complement.
			sDeviceID = String.format("%08x%08x%08x", x, oUUID.getMostSignificantBits(), oUUID.getLeastSignificantBits());
			
			bfgSettings.setValue("device_id_str", sDeviceID);
		}
		
		return sDeviceID;
	}
	
	//-------------------------------------------------------------------------

	private boolean postDeviceID(final String sDeviceID, 
								 final String sPackageID) {
		boolean bRet = false;
		
		try {
			// Each key and value is URL-encoded as UTF-8 and joined with "&" into the query
			// string.
			String sData = URLEncoder.encode("udid", "UTF-8") + "=" + URLEncoder.encode(sDeviceID, "UTF-8");

			sData += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(sPackageID, "UTF-8");
			sData += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("Android", "UTF-8");
			sData += "&" + URLEncoder.encode("misc", "UTF-8") + "=" + URLEncoder.encode("start.game", "UTF-8");

			String 		 sURL     = "http://mobileservices.example/device_id_check.php?" + sData;
			HttpClient   oClient  = new DefaultHttpClient();
			HttpGet		 oRq      = new HttpGet(new URI(sURL));
			HttpResponse oRs      = oClient.execute(oRq);
			int 		 nStatus	= oRs.getStatusLine().getStatusCode();
			// shutting the client down closes its connection; the response body is not read
			oClient.getConnectionManager().shutdown();
			
			// Only status 200 counts as success. Any other status, or any exception below, returns
			// false, so the ID stays unsent and is tried again on a later call.
			bRet = nStatus == HttpURLConnection.HTTP_OK;
			
			if (bRet)
					Log.v("udidTracker", "ID successfully posted");
			else	Log.v("udidTracker", "error posting to " + sURL + ", status code: " + nStatus);
		} catch (Exception e) {
			Log.v("udidTracker", "error posting to server: " + e.toString());
		}
		
		return bRet;
	}
	
	//-------------------------------------------------------------------------

	private void send() {
		if (!m_bIDSent) {
			// The persisted flag stops reposting across app launches, not just within this
			// process.
			String sUDIDSent = bfgSettings.getValue("udid_sent");

			if (sUDIDSent != null && sUDIDSent.equals("1")) {
				m_bIDSent = true;
			} else {
				boolean 		bInternetAvail  = bfgReachability.isInternetReachable();
				
				if (bInternetAvail) {
					// The request runs on a background thread, so send returns before the post
					// finishes.
					new Thread(new Runnable() {
						public void run() {
							try {
								m_Sem.acquire();
								
								// Checked again here because an earlier thread may have succeeded
								// while this one waited for the permit.
								if (!m_bIDSent) {
									Log.v("udidTracker", "posting device ID " + m_sDeviceID + " for package ID " + m_sPackageID);
									
									if (postDeviceID(m_sDeviceID, m_sPackageID)) {
										bfgSettings.setValue("udid_sent", "1");
										m_bIDSent = true;
									}
								}
								
								m_Sem.release();
							} catch (InterruptedException e) {
								
							} 
						}
					}).start();
				} else {
					// Nothing is scheduled here. A later submitUDID, for example from
					// networkStateChanged(true), tries again.
					Log.v("udidTracker", "network is unreachable, delaying post");
				}
			}
		}		
	}
	
	//-------------------------------------------------------------------------
	//-- Static Methods
		
	public static void submitUDID() {
		if (g_Singleton == null)
			g_Singleton = new udidTracker();
		
		g_Singleton.send();
	}

	//-------------------------------------------------------------------------

	static protected void start() {
		submitUDID();
	}

	static protected void stop() {
		
	}
	
	static protected void pause() {
		
	}

	static protected void resume() {
	}
	
	static protected void networkStateChanged(boolean bAvailable) {
		if (bAvailable) submitUDID();
	}
	
	//-------------------------------------------------------------------------

	static public String getUDID() {
		submitUDID();
		// Returns the ID computed in the constructor, even if the post started by submitUDID has
		// not finished.
		return g_Singleton.m_sDeviceID;
	}

	//-------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------
//-----------------------------------------------------------------------------
