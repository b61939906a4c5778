package com.telvator.bfglib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.json.JSONObject;

public class bfgAds implements View.OnTouchListener, Animation.AnimationListener {

    public enum Position {
    	TOP,
    	BOTTOM
    }
    
	/**
	 * Single instance reference
	 */
    private static bfgAds m_Singleton = null;
    private static boolean m_bShowingAds = false;
    
    private enum AdStatus {
        IDLE,			// the ad banner is not being displayed
        TRANSITION_IN,	// the next ad image is being transitioned in
        DISPLAY,		// the current ad image is being displayed
        TRANSITION_OUT,	// the current ad image is being transitioned out
        WAIT_INBETWEEN,	// waiting the time to display between ads
        SUSPENDED		// ads are disabled, but maybe they'll be enabled later
    }
    
    private static AdStatus m_adStatus = AdStatus.IDLE;
    private static int m_nCurAdIndex = -1;
    private static Position m_nAdPosition = Position.TOP;
    
    private class AdData {
        public String sAdIdentifier;		// unique identifier for this ad
        public String sType;				// type of ad
        public String sGameId;				// game identifier
        public String sImageFilename;		// filename in the zip package
        public String sAction;				// store sku / link
        public Date nStartDate;				// start date (the epoch if invalid)
    }
    
    private JSONObject m_adsJSONObject = null;		// stores the JSON that describes the ads package
    private String m_sAdsPackageFilename = null;	// filename of the ads package in use
    private AdData[] m_adData;						// ads meta-data
    private double m_fDisplayLength = 0.0;			// time to show each ad
    private double m_fTimeBetweenAds = 0.0;			// time to wait between ads
    private double m_fTransitionTime = 0.0;			// time to take to transition between ads
    private int m_nAdCount = 0;
    private int m_nNextAdIndex = -1;
    private ImageView m_imageView = null;			// image view used to display the ads
    private Handler m_eventHandler = null;			// used to process events on the UI thread
    private Runnable m_timerRunnable = null;		// called when the internal timer expires
    private LoaderThread m_loaderThread = null;		// used to load resources on another thread
    private int m_nRescaledHeight = 0;				// height to rescale bitmap to
    private boolean m_bLoadingBitmap = false;		// true if a bitmap is being loaded, even if it hasn't arrived yet
    private Bitmap m_nextBitmap = null;				// holds the next bitmap to be shown
    private boolean m_bBitmapFailed = false;		// true if the bitmap loaded last could not be read
    
	/**
	 * Constructor
	 */
    private bfgAds()
    {
    	boolean bInit = true;

		// A package recorded by an earlier run or download is reused. Only on first run is the
		// bundled bfgads.zip copied out, and if that fails the package stays unset and ads stay
		// off.
		String sFilename = bfgSettings.getValue("ads_package");
		m_sAdsPackageFilename = null;
		if (sFilename != null && sFilename.length() > 0) {
			Log.v("bfgAds", "using ads package in " + sFilename);
		} else {
			sFilename = getNewAdsPackageFilename();
			if (bfgUtils.extractAsset("bfgads.zip", sFilename)) {
				Log.v("bfgAds", "copied ads package from bundle to " + sFilename);
				bfgSettings.setValue("ads_package", sFilename);
			} else {
				Log.v("bfgAds", "error copying ads package from bundle, ads disabled");
				bInit = false;
			}
		}
		if (bInit) {
			setCurrentAdsPackage(sFilename);
		}
		
		// Handler() binds to the looper of the constructing thread, so every posted runnable and
		// timer runs on that thread. start() must therefore be called from a thread with a looper.
		m_eventHandler = new Handler();
    }
    
    /**
     * Begin displaying ads
     * Call from the UI thread
     */
    public static void beginAds(Position nPos)
    {
		if (m_Singleton != null) {
			// Repeat calls while showing are ignored, so the position is only taken from the first
			// beginAds after an endAds.
			if (!m_bShowingAds) {
				m_nAdPosition = nPos;
				m_bShowingAds = true;
				m_Singleton.beginRotation();
			}
		}
    }
    
    /**
     * Begin displaying ads, used internally
     * Call from application's main thread
     */
    private void beginRotation()
    {
    	if (m_sAdsPackageFilename != null && m_eventHandler != null) {
    		Runnable myRunnable = new Runnable() {
    			public void run() {
    				beginRotationOnUIThread();
    			}
    		};
    		m_eventHandler.post( myRunnable );
    	}
    }
    
    /**
     * Begin displaying ads, used internally
     * Call from UI thread
     */
    private void beginRotationOnUIThread()
    {
    	if (m_sAdsPackageFilename != null) {
			// Both fields are cleared together in endRotationOnUIThread, so this guard keeps a
			// second begin from creating another loader thread, view and timer.
			if (m_imageView == null && m_timerRunnable == null) {
				
    			// create the loader thread
				m_loaderThread = new LoaderThread();
				m_loaderThread.setPriority(Thread.MIN_PRIORITY);
				m_loaderThread.start();
				
    			// create the ImageView advertisement
	    		m_imageView = new ImageView(bfgLib.getActivity());
	    		m_imageView.setOnTouchListener(this);
	    		
	    		// create the timer runnable
	    		m_timerRunnable = new Runnable() {
					public void run() {
						onTimerCompleted();
					}
	    		};
	    		
	    		// start displaying ads
	    		if (m_adStatus == AdStatus.IDLE) {
	        		// find the first ad to display
	        		if (getNextAd()) {
	        			// immediately transition the first ad
	        			m_adStatus = AdStatus.SUSPENDED;
	        			update();
	        		}
	    		}
			}
    	}
    }
    
    private static void downloadAdsPackage()
    {
    	// if wifi isn't available, then abort
    	if (!bfgReachability.isWifiAvailable()) {
    		Log.v("bfgAds", "wifi network not available, not checking for updates");
    		return;
    	}
    	
    	// make sure we've got a server URL
		String sAdsUrl = bfgSettings.getConfig("ads_url");
		if (sAdsUrl==null || sAdsUrl.length() == 0) {
			return;
		}
		
		// make sure enough time has elapsed since the last update
		String sNextUpdate = bfgSettings.getValue("next_adsdownload_time");
		long nNextUpdate = -1;
		Date nCurDate = new Date();
		if (sNextUpdate != null && sNextUpdate.length() > 0) {
			nNextUpdate = Long.valueOf(sNextUpdate);
		}
		// The next check time is written before the download starts, so further calls in the next
		// 24 hours return early whether or not the download succeeds. Failure resets it in
		// downloadStateChanged.
		if (nNextUpdate < 0 || nNextUpdate <= nCurDate.getTime()) {
			// add 24 hours to the current date
			nNextUpdate = nCurDate.getTime() + 86400*1000;
			bfgSettings.setValue("next_adsdownload_time", Long.toString(nNextUpdate));
		} else {
			// not enough time has elapsed since the last update
			return;
		}
		
		// add zip file path to the base URL
		if (!sAdsUrl.endsWith("/")) {
			sAdsUrl += "/";
		}
		// Resulting path: base URL, a single slash, the app's package name, then "/bfgads.zip".
		sAdsUrl += bfgLib.getActivity().getPackageName() + "/" + "bfgads.zip";
		
		// attempt to download a new ads package
		Log.v("bfgAds", "attempt downloading an updated ads package for " + bfgLib.getActivity().getPackageName());
		bfgUtils.beginDownload(sAdsUrl,	bfgAds.getNewAdsPackageFilename(), false, "bfgAds");
    }
    
    /**
     * Called when a download has finished
     */
    protected static void downloadStateChanged(String sUrl, String sFilename, int nState, int nDetail)
    {
    	if (nState == bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS) {
			Log.v("bfgAds", "ads package downloaded successfully");
			if (m_Singleton != null) {
				// find the files directory, it needs to be cleaned up
				File filesDir = bfgLib.getAppContext().getFilesDir();

				// Rotation is stopped before the package is swapped, so the old loader thread and
				// view are torn down before the ad data they index is replaced, and restarted
				// afterwards on the new data.
				if (m_bShowingAds) {
					m_Singleton.endRotationOnUIThread();
				}
				
				// update the setting to use the new ads package; one whose rules fail to parse is
				// dropped below, and the package in use is kept
				String sOldFilename = bfgSettings.getValue("ads_package");
				m_Singleton.setCurrentAdsPackage(sFilename);
				if (m_Singleton.m_sAdsPackageFilename == null && sOldFilename != null) {
					sFilename = sOldFilename;
					m_Singleton.setCurrentAdsPackage(sFilename);
				}
				bfgSettings.setValue("ads_package", sFilename);
				
				if (m_bShowingAds) {
					m_Singleton.beginRotationOnUIThread();
				}
				
				// delete the other file: the old package, or a new one whose rules failed to parse
				if (sFilename.contains("bfgads0")) {
			    	File delFile = new File(filesDir, "bfgads1.zip");
			    	delFile.delete();
				} else {
			    	File delFile = new File(filesDir, "bfgads0.zip");
			    	delFile.delete();
				}
			}
    	} else if (nState == bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR) {
    		Log.v("bfgAds", "error downloading the ads package");
    		// Writing -1 makes the next downloadAdsPackage call try again at once instead of
    		// waiting 24 hours.
    		bfgSettings.setValue("next_adsdownload_time", "-1");
    	}
    }
    
    /**
     * Stop ad display until beginAds is called again
     * Call from the UI thread
     */
    public static void endAds()
    {
		if (m_Singleton != null) {
			if (m_bShowingAds) {
				// The flag is cleared before posting, so hideAds and showAds become no-ops right
				// away.
				m_bShowingAds = false;
				m_Singleton.endRotation();
			}
		}
    }
    
    /**
     * Disable ad display, used internally
     * Call from application's main thread
     */
    private void endRotation()
    {
    	if (m_sAdsPackageFilename != null && m_eventHandler != null) {
    		Runnable myRunnable = new Runnable() {
    			public void run() {
    				endRotationOnUIThread();
    			}
    		};
    		m_eventHandler.post( myRunnable );
    	}
    }
    
    /**
     * Disable ad display, used internally
     * Call from UI thread
     */
    private void endRotationOnUIThread()
    {
    	if (m_imageView != null && m_timerRunnable != null) {
			// remove any pending timers
			m_eventHandler.removeCallbacks(m_timerRunnable);
			
    		// destroy the loader thread; it drops the loads still queued, so none is in flight
			m_loaderThread.quit();
			m_loaderThread = null;
			m_bLoadingBitmap = false;
			m_bBitmapFailed = false;
			m_nextBitmap = null;
			
			// remove the ImageView advertisement
			if (m_adStatus == AdStatus.TRANSITION_IN ||
				m_adStatus == AdStatus.DISPLAY ||
				m_adStatus == AdStatus.TRANSITION_OUT)
			{
	    		ViewGroup viewGroup = (ViewGroup)m_imageView.getParent();
	    		viewGroup.removeView(m_imageView);
			}
			
			// update the ad status
			if (m_adStatus != AdStatus.SUSPENDED) {
	    		m_adStatus = AdStatus.IDLE;
			}

			// null the object's
			m_timerRunnable = null;
    		m_imageView = null;
    	}
    }
    
    /**
     * The two file names alternate. A new download goes to bfgads1 while bfgads0 exists and to
     * bfgads0 otherwise, so the package in use is not overwritten, provided the older file was
     * deleted after the last switch.
     */
    static String getNewAdsPackageFilename() {
    	File filesDir = bfgLib.getAppContext().getFilesDir();
    	if (new File(filesDir, "bfgads0.zip").exists()) {
    		return new File(filesDir, "bfgads1.zip").getAbsolutePath();
    	} else {
    		return new File(filesDir, "bfgads0.zip").getAbsolutePath();
    	}
    }
    
    // returns true if an ad to display was found, false otherwise
    private boolean getNextAd()
    {
    	boolean bResult = false;
		boolean bSkip = false;
		boolean bDone = false;
		
		int nStartIndex = 0;

		String sRatingDone = bfgSettings.getValue("rating_done");
		String sNewsletterSubscribed = bfgSettings.getValue("newsletter_subscribed");
		Date nCurDate = new Date();
		
		// if nCurDate is before this threshold (2011-11-01), treat the clock as unset
		// and use the threshold instead
		if (nCurDate.getTime() < 1320105600000L) {
			nCurDate.setTime(1320105600000L);
		}
		
		if (m_sAdsPackageFilename != null && m_adData != null && m_nAdCount > 0) {
		
			// get the next ad
			m_nNextAdIndex = m_nCurAdIndex + 1;
			if (m_nNextAdIndex < 0) { m_nNextAdIndex = 0; }
			if (m_nNextAdIndex >= m_nAdCount) { m_nNextAdIndex = 0; }
			nStartIndex = m_nNextAdIndex;
			
			// run through the ads until a good one is found
			while (!bDone) {
			
				// set the skip flag
				bSkip = false;
	
				// skip the ad based on if the action has occured
				if (m_adData[m_nNextAdIndex].sType.equals("rating")) {
					if (sRatingDone != null && sRatingDone.equals("1")) {
						bSkip = true;
					}
				}
				if (m_adData[m_nNextAdIndex].sType.equals("newsletter")) {
					if (sNewsletterSubscribed != null && sNewsletterSubscribed.equals("1")) {
						bSkip = true;
					}
				}
				
				// skip dates in the future
				if (nCurDate.equals(m_adData[m_nNextAdIndex].nStartDate) ||
					nCurDate.after(m_adData[m_nNextAdIndex].nStartDate))
				{
				} else {
					bSkip = true;
				}
				
				if (!bSkip) {
					bDone = true;
					break;
				}
	
				// next ad
				m_nNextAdIndex++;
				if (m_nNextAdIndex >= m_nAdCount) { m_nNextAdIndex = 0; }
				if (m_nNextAdIndex == nStartIndex)
				{
					// back to the start
					break;
				}
			}
			
			// did we find an ad?
			if (bDone) {
				bResult = true;
			}
			
		}

		return bResult;
    }
    
    /**
     * Hide ad display
     * Call from the UI thread
     */
    public static void hideAds()
    {
		if (m_Singleton != null) {
			// Hiding does not clear m_bShowingAds, so showAds can later resume the same rotation.
			if (m_bShowingAds) {
				m_Singleton.suspendRotation();
			}
		}
    }
    
    /**
     * Check for an updated ads package when the network state changes, called internally
     * Call from application's main thread
     */
    protected static void networkStateChanged(boolean bAvailable)
    {
    	downloadAdsPackage();
    }
    
    /**
     * Called internally when a bitmap has been loaded
     */
    private void onBitmapLoaded()
    {
    	if (m_eventHandler != null) {
    		Runnable myRunnable = new Runnable() {
    			public void run() {
    				onBitmapLoadedInUIThread();
    			}
    		};
    		m_eventHandler.post( myRunnable );
    	}
    }
    
    /**
     * Called internally when a bitmap has been loaded, called in UI thread
     */
    private void onBitmapLoadedInUIThread()
    {
    	// if we're waiting on a bitmap, then go ahead and update
    	if (m_adStatus == AdStatus.WAIT_INBETWEEN) {
    		update();
    	}
    }
    
    /**
     * Parses m_adsJSONObject and extracts the parameters that the class needs to run,
     * apply rules based on the device and SKU type here
     */
    private void parseAdsPackage()
    {

    	// The action string is taken from the action object's key named by the "skutype" config,
    	// "google" if unset (getConfig gives "" for a missing key).
    	String sSkuType = bfgSettings.getConfig("skutype");
    	String sLanguageId = bfgUtils.getDeviceLanguage();
    	if (sSkuType == null || sSkuType.length() == 0) { 
    		sSkuType = "google";
    	}
    	
    	if (m_sAdsPackageFilename != null && m_adsJSONObject != null) {
    		
       		// extract the constants form the rules file
       		try {
       			
       			// extract the timing values
       			m_fDisplayLength = m_adsJSONObject.getDouble("display_length");
       			m_fTimeBetweenAds = m_adsJSONObject.getDouble("time_between_ads");
       			m_fTransitionTime = m_adsJSONObject.getDouble("transition_time");

       			JSONObject adsObj = m_adsJSONObject.getJSONObject("ads");
       			m_nAdCount = adsObj.length();
       			m_adData = new AdData[m_nAdCount];
       			
       			int nAdIndex = 0;
       			Iterator<?> i = adsObj.keys();
       			// Ads are stored in the order JSONObject iterates its keys, and that order sets
       			// the rotation order.
       			while (i.hasNext()) {
       			    String adIdentifier = (String)i.next();
       			    JSONObject appAdObject = adsObj.getJSONObject(adIdentifier);
       			    JSONObject imageObject = appAdObject.getJSONObject("image");
       			    JSONObject actionObject = null;
       			    if (!appAdObject.isNull("action")) {
       			    	actionObject = appAdObject.getJSONObject("action");
       			    }

       			    m_adData[nAdIndex] = new AdData();
       			    m_adData[nAdIndex].sAdIdentifier = adIdentifier;
       			    m_adData[nAdIndex].sType = appAdObject.getString("type");
       			    if (!appAdObject.isNull("gameid")) {
       			    	m_adData[nAdIndex].sGameId = appAdObject.getString("gameid");
       				} else {
       	    			m_adData[nAdIndex].sGameId = "";
       				}

       			    try {
       			    	m_adData[nAdIndex].nStartDate =
       			    		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).parse(appAdObject.getString("start_datetime"));
       			    } catch (ParseException e) {
       			    	// if the start date is invalid, use the epoch so the ad is not held back
       			    	m_adData[nAdIndex].nStartDate = new Date(0);
       			    }
       			    
       			    // use the image for the device language if there is one, otherwise English
       			    if (!imageObject.isNull(sLanguageId)) {
       					m_adData[nAdIndex].sImageFilename = imageObject.getString(sLanguageId);
       				} else {
       					m_adData[nAdIndex].sImageFilename = imageObject.getString("en");
       				}
       			    
       				if (actionObject != null) {
       					m_adData[nAdIndex].sAction = actionObject.getString(sSkuType);
       				} else {
       					m_adData[nAdIndex].sAction = "";
       				}
       			    nAdIndex++;
       			}

       		} catch (Exception e) {
       			// abort ads
       			Log.v("bfgAds", "error parsing ad package: " + e.toString());
       			m_sAdsPackageFilename = null;
       			m_adsJSONObject = null;
       		}
			
    	}
    	
    }
    
    /**
     * Disable ads, called internally
     * Call from application's main thread
     */
    protected static void pause()
    {
    	if (m_Singleton != null) {
    		if (m_bShowingAds) {
    			// pause, resume and stop call the UI-thread methods directly instead of posting
    			// them, so they must already run on the handler's thread.
    			m_Singleton.endRotationOnUIThread();
    		}
    	}
    }
    
    /**
     * Enable ads, called internally
     * Call from application's main thread
     */
    protected static void resume()
    {
    	// Returning to the foreground is also when an update is checked, subject to the same wifi
    	// and 24-hour limits.
    	downloadAdsPackage();
    	if (m_Singleton != null) {
    		if (m_bShowingAds) {
    			m_Singleton.beginRotationOnUIThread();
    		}
    	}
    }
    
    /**
     * Enable ad display
     * Call from the UI thread
     */
    private void resumeRotation()
    {
    	if (m_sAdsPackageFilename != null && m_eventHandler != null) {
    		Runnable myRunnable = new Runnable() {
    			public void run() {
    				resumeRotationOnUIThread();
    			}
    		};
    		m_eventHandler.post( myRunnable );
    	}
    }
    
    /**
     * Enable ad display, used internally
     * Call from UI thread
     */
    private void resumeRotationOnUIThread()
    {
    	if (m_imageView != null) {
    		// Showing only has an effect on a suspended banner; a running rotation is left alone.
    		if (m_adStatus == AdStatus.SUSPENDED) {
    			// make the image fade in
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
				// The zero-length animation with fillAfter applies full opacity immediately,
				// undoing the transparency left by suspendRotationOnUIThread.
				alphaAnimation.setDuration(0);		// zero time for now
				alphaAnimation.setInterpolator(new LinearInterpolator());
				alphaAnimation.setFillAfter(true);
				m_imageView.setEnabled(true);
				m_imageView.startAnimation(alphaAnimation);
				
				// begin the ad processing cycle
				update();
    		}
    	}
    }
    
    /**
     * Set the current ads package zip file to use
     * Call from the UI thread
     */
    private void setCurrentAdsPackage(String sFilename)
    {
    	Display display = ((WindowManager) bfgLib.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	int nDisplayWidth = display.getWidth();
    	int nDisplayHeight = display.getHeight();
    	
    	// assume failure
    	m_sAdsPackageFilename = null;
    	
    	// extract the rules file from the zip, attempting to use a profile that's better suited to the device
    	if (nDisplayWidth >= 1024 ) {
    		m_adsJSONObject = bfgUtils.readJsonFromZip(sFilename, "rules-tablet.json");
    	} else {
    		m_adsJSONObject = bfgUtils.readJsonFromZip(sFilename, "rules-phone.json");
    	}
    	
    	if (m_adsJSONObject != null) {
    		m_sAdsPackageFilename = sFilename;
    		
    		// calculate the height for the banner
    		m_nRescaledHeight = (int)(nDisplayHeight * 0.125);
    		if (m_nRescaledHeight < 30) { m_nRescaledHeight = 30; }
    		if (m_nRescaledHeight > 100) { m_nRescaledHeight = 100; }
    		
    		// parse the ads package
    		parseAdsPackage();
    	}
    	
    	// m_sAdsPackageFilename stays null unless the rules file was read and parsed; every other
    	// method treats null as ads disabled.
    	if (m_sAdsPackageFilename == null) {
    		Log.v("bfgAds", "error parsing ads package, ads disabled");
        }
    }
    
    /**
     * Enable ad display
     * Call from the UI thread
     */
    public static void showAds()
    {
		if (m_Singleton != null) {
			if (m_bShowingAds) {
				m_Singleton.resumeRotation();
			}
		}
    }
    
    /**
     * Instantiates the singleton object
     * Call from main thread
     */
    protected static void start()
    {
    	if (m_Singleton == null) {
    		m_Singleton = new bfgAds();
    	}
    }
    
    /**
     * Destroys the singleton object
     * Call from parent thread
     */
    protected static void stop()
    {
    	if (m_Singleton != null) {
    		if (m_bShowingAds) {
    			m_Singleton.endRotationOnUIThread();
    		}
    		m_Singleton = null;
    	}
    }
    
    /**
     * Disable ad display, used internally
     * Call from application's main thread
     */
    private void suspendRotation()
    {
    	if (m_sAdsPackageFilename != null && m_eventHandler != null) {
    		Runnable myRunnable = new Runnable() {
    			public void run() {
    				suspendRotationOnUIThread();
    			}
    		};
    		m_eventHandler.post( myRunnable );
    	}
    }
    
    /**
     * Disable ad display, used internally
     * Call from UI thread
     */
    private void suspendRotationOnUIThread()
    {
    	if (m_imageView != null) {
    		if (m_adStatus != AdStatus.SUSPENDED) {
        		// make the image fade out
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
				
				// remove any pending timers
				m_eventHandler.removeCallbacks(m_timerRunnable);
				
				// remove the ad from the view
				if (m_adStatus == AdStatus.TRANSITION_IN ||
					m_adStatus == AdStatus.DISPLAY ||
					m_adStatus == AdStatus.TRANSITION_OUT)
				{
		    		ViewGroup viewGroup = (ViewGroup)m_imageView.getParent();
		    		viewGroup.removeView(m_imageView);
				}
				m_adStatus = AdStatus.SUSPENDED;
				
				// reconfigure the image
				m_imageView.clearAnimation();
				// A zero-length fade to 0 with fillAfter keeps the view invisible, and
				// setEnabled(false) stops it reacting until it is shown again.
				alphaAnimation.setDuration(0);
				alphaAnimation.setInterpolator(new LinearInterpolator());
				alphaAnimation.setFillAfter(true);
				m_imageView.setEnabled(false);
				m_imageView.startAnimation(alphaAnimation);
    		}
    	}
    }
    
    /**
     * Begins transitioning in an ad
     */
    private void transitionIn(Bitmap bm, Position nPos, double fTimeInSeconds)
    {
    	if (m_imageView != null) {
    		// layout used to add the image view to the view hierarchy
    		FrameLayout.LayoutParams params;
    		if (nPos == Position.BOTTOM) {
    			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    		} else {
    			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    		}
    		
    		// make the image transition
    		TranslateAnimation trans;
    		if (nPos == Position.BOTTOM) {
    			// The banner starts one bitmap height off its edge (below for BOTTOM, above for
    			// TOP) and slides to its laid-out position. Duration is in seconds, for example
    			// 0.5 -> 500 ms.
    			trans = new TranslateAnimation(0,0,bm.getHeight(),0);
    		} else {
    			trans = new TranslateAnimation(0,0,-bm.getHeight(),0);
    		}
    		trans.setDuration((long)(1000.0 * fTimeInSeconds));
    		trans.setInterpolator(new DecelerateInterpolator());
    		trans.setAnimationListener(this);
    		trans.setFillAfter(true);
    		
			m_imageView.setImageBitmap(bm);
    		// The view is added to the activity content on every transition in and removed again
    		// in TRANSITION_OUT, suspend or end.
    		bfgLib.getActivity().addContentView(m_imageView, params);
    		m_imageView.startAnimation(trans);
    	}
    }
    
    /**
     * Begins transitioning out an ad
     */
    private void transitionOut(Position nPos, double fTimeInSeconds)
    {
    	if (m_imageView != null) {
    		// make the image transition
    		TranslateAnimation trans;
    		if (nPos == Position.BOTTOM) {
    			// Slide-out distance uses the view's current height, moving it fully past the same
    			// edge it came in from.
    			trans = new TranslateAnimation(0,0,0,m_imageView.getHeight());
    		} else {
    			trans = new TranslateAnimation(0,0,0,-m_imageView.getHeight());
    		}
    		trans.setDuration((long)(1000.0 * fTimeInSeconds));
    		trans.setInterpolator(new AccelerateInterpolator());
    		trans.setAnimationListener(this);
    		trans.setFillAfter(true);

    		m_imageView.startAnimation(trans);
    	}
    }
    
    private void update()
    {
    	// Cycle: TRANSITION_IN -> DISPLAY (timer of display_length) -> TRANSITION_OUT (animation)
    	// -> WAIT_INBETWEEN (timer of time_between_ads or bitmap arrival) -> TRANSITION_IN. Timer
    	// and animation callbacks drive each step, and both skip update while SUSPENDED.
    	switch (m_adStatus) {
    	case IDLE:
    		break;
    		
    	// Reached from onAnimationEnd once the slide-in finishes. The display timer starts here,
    	// and the following ad's bitmap is loaded during display so it is usually ready by the
    	// time the gap ends.
    	case TRANSITION_IN:
    		// once the image has finished transitioning in, begin a timer
    		m_adStatus = AdStatus.DISPLAY;
    		m_eventHandler.postDelayed(m_timerRunnable, (long)(m_fDisplayLength * 1000.0));
    		
    		// find and load the next ad
    		if (getNextAd()) {
    	    	final String sZipFilename = m_sAdsPackageFilename;
    	    	final String sBitmapFilename = m_adData[m_nNextAdIndex].sImageFilename;
	    		
	    		m_bLoadingBitmap = true;
	    		m_loaderThread.postRunnable(new Runnable() {
		            public void run() {
		            	Bitmap bm = bfgUtils.readBitmapFromZip(sZipFilename, sBitmapFilename);
		            	if (bm != null) {
	            			if (bm.getHeight() != m_nRescaledHeight) {
	        	        		// scale to the banner height, keeping the aspect ratio
	        	        		bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * m_nRescaledHeight / bm.getHeight(), m_nRescaledHeight, true);
	            			}
		            	}
		            	
		            	synchronized (bfgAds.this) {
		            		m_nextBitmap = bm;
		            		m_bBitmapFailed = (bm == null);
		            	}
		            	
		            	// let parent know the bitmap has been loaded
		            	onBitmapLoaded();
	            	}
	    		});
    		} else {
    			m_bLoadingBitmap = false;
    		}
    		
    		break;
    		
    	case DISPLAY:
    		// once the ad has finished displaying for the assigned amount of time,
    		// transition it out
    		m_adStatus = AdStatus.TRANSITION_OUT;
    		transitionOut(m_nAdPosition, m_fTransitionTime);
    		break;
    		
    	// Reached from onAnimationEnd after the slide-out. The view is detached here, so in
    	// WAIT_INBETWEEN, IDLE and SUSPENDED the image view has no parent.
    	case TRANSITION_OUT:
    		// clean up after transitioning out the ad
    		if (m_imageView != null) {
	    		ViewGroup viewGroup = (ViewGroup)m_imageView.getParent();
	    		viewGroup.removeView(m_imageView);
    		}
    		
    		// if an ad is loading, set a timer, otherwise go into an idle state
    		if (m_bLoadingBitmap) {
    			// wait for the time between ads to pass before showing the new bitmap
	    		m_adStatus = AdStatus.WAIT_INBETWEEN;
	    		m_eventHandler.postDelayed(m_timerRunnable, (long)(m_fTimeBetweenAds * 1000.0));
    		} else {
    			// no other ad to display
	    		m_adStatus = AdStatus.IDLE;
	    	}
	    	break;
	    	
    	// SUSPENDED is also the entry point for starting and resuming. With no load in flight it
    	// picks the next ad, queues its bitmap and drops into WAIT_INBETWEEN. If a load is already
    	// pending, it just waits for it, so a second load is never queued over the first.
    	case SUSPENDED:
    		if (m_bLoadingBitmap) {
    			// wait for any loading ad to finish
    			m_adStatus = AdStatus.WAIT_INBETWEEN;
    			update();
    		} else {
    			// find and load the next ad
    			if (getNextAd()) {
	    	    	final String sZipFilename = m_sAdsPackageFilename;
	    	    	final String sBitmapFilename = m_adData[m_nNextAdIndex].sImageFilename;
	    	    	
		    		m_bLoadingBitmap = true;
		    		m_loaderThread.postRunnable(new Runnable() {
			            public void run() {
			            	Bitmap bm = bfgUtils.readBitmapFromZip(sZipFilename, sBitmapFilename);
			            	if (bm != null) {
		            			if (bm.getHeight() != m_nRescaledHeight) {
		        	        		// scale to the banner height, keeping the aspect ratio
		        	        		bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * m_nRescaledHeight / bm.getHeight(), m_nRescaledHeight, true);
		            			}
			            	}
			            	
			            	synchronized (bfgAds.this) {
			            		m_nextBitmap = bm;
			            		m_bBitmapFailed = (bm == null);
			            	}
			            	
			            	// let parent know the bitmap has been loaded
			            	onBitmapLoaded();
		            	}
		    		});
		    		
		    		// after firing up a thread to load the image, go into wait mode
		    		m_adStatus = AdStatus.WAIT_INBETWEEN;
					update();
    			}
	    	}
	    	break;
	    	
    	case WAIT_INBETWEEN:
    		// once the next bitmap has arrived, display the next ad
    		synchronized (this) {
        		// The switch to TRANSITION_IN happens only once the loader has delivered a
        		// non-null bitmap. Until then the state stays WAIT_INBETWEEN, and the next timer
        		// or bitmap-arrived callback re-runs this check.
        		if (m_bLoadingBitmap && m_nextBitmap != null) {
        			// a bitmap that arrives before the time between ads has passed shows now, and
        			// the pending timer is dropped
        			m_eventHandler.removeCallbacks(m_timerRunnable);
		    		m_adStatus = AdStatus.TRANSITION_IN;
		    		m_nCurAdIndex = m_nNextAdIndex;
		    		transitionIn(m_nextBitmap, m_nAdPosition, m_fTransitionTime);
	        		m_nextBitmap = null;
	        		m_bLoadingBitmap = false;
        		} else if (m_bLoadingBitmap && m_bBitmapFailed) {
        			// The image could not be read: its ad is skipped, and the one after it is
        			// loaded once the time between ads has passed.
        			m_bLoadingBitmap = false;
        			m_bBitmapFailed = false;
        			m_nCurAdIndex = m_nNextAdIndex;
        			m_eventHandler.removeCallbacks(m_timerRunnable);
        			m_eventHandler.postDelayed(m_timerRunnable, (long)(m_fTimeBetweenAds * 1000.0));
        		} else if (!m_bLoadingBitmap) {
        			// load the ad after the skipped one
        			m_adStatus = AdStatus.SUSPENDED;
        			update();
        		}
    		}
    		break;
    		
		default:
			break;
    	}    	
    }
    
	/**
	 * Called when animation starts
	 */
	public void onAnimationStart(Animation animation) {}

	/**
	 * Called when animation ends
	 */
	public void onAnimationEnd(Animation animation) {
		// don't update if suspended
		if (m_adStatus != AdStatus.SUSPENDED) {
			update();
		}
	}
	
	/**
	 * Called when animation repeats
	 */
	public void onAnimationRepeat(Animation animation) {}

	/**
	 * Called when timer has completed
	 */
	public void onTimerCompleted() {
		// don't update if suspended
		if (m_adStatus != AdStatus.SUSPENDED) {
			update();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (m_adStatus != AdStatus.SUSPENDED) {
				if (m_adData != null && m_nAdCount > 0) {
					if (m_nCurAdIndex >= 0 && m_nCurAdIndex < m_nAdCount) {
		    			// Tap handling runs on the loader thread, not the UI thread. The runnable
		    			// reads m_nCurAdIndex when it runs, not when the tap happened.
		    			m_loaderThread.postRunnable(new Runnable() {
				            public void run() {
				            	try {
				            		HashMap<String,String> reportingMap = new HashMap<String,String>();
				            		if (m_adData[m_nCurAdIndex].sType.equals("rating")) {
				            			Log.v("bfgAd", "rating ad tapped");
				            			bfgReporting.reportEvent("rating_ad_tapped");
				            			bfgRating.ratingAdTapped();
				            		} else if (m_adData[m_nCurAdIndex].sType.equals("newsletter")) {
				            			Log.v("bfgAd", "newsletter ad tapped");
				            			bfgReporting.reportEvent("newsletter_ad_tapped");
				            			bfgSplash.newsletterAdTapped();
				            		} else {
				            			Log.v("bfgAds", "ad " + m_adData[m_nCurAdIndex].sAdIdentifier + " tapped");
				            			reportingMap.put("identifier", m_adData[m_nCurAdIndex].sAdIdentifier);
				            			bfgReporting.reportEventWithParams("ad_tapped", reportingMap);
				            			// An empty action, which is what ads without an "action"
				            			// object get, only reports the tap and opens nothing.
				            			if (m_adData[m_nCurAdIndex].sAction.length() > 0) {
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(m_adData[m_nCurAdIndex].sAction));
											bfgLib.getActivity().startActivity(i);
				            			}
				            		}
				            	} catch (Exception e) {
				            		Log.v("bfgAds", "exception while responding to ad tap: " + e.toString());
				            	}
				            }
			    		});
					}
				}
			}
		}
		// Every touch on the banner is consumed, not just ACTION_DOWN, so nothing under it
		// receives the event.
		return true;
	}
	
	// private class for bitmap loading
	private class LoaderThread extends Thread {
		
		private boolean m_bTerminate = false;
		private Queue<Runnable> m_WorkQueue = null;
		
		LoaderThread() {
			m_WorkQueue = new LinkedList<Runnable>();
		}
		
		public void postRunnable(Runnable runnable) {
			synchronized (this) {
				try {
					m_WorkQueue.add(runnable);
					this.notify();
				}
				catch ( Exception e ) { }
			}
		}
		 
		public void quit() {
			synchronized (this) {
				// set the flag telling the thread to terminate and signal it
				m_bTerminate = true;
				this.notify();
			}
		}
		 
		@Override
		public void run() {
			while (true) {
				Runnable work = null;
		
				synchronized (this) {
					// get the work off the queue
					try {
						work = m_WorkQueue.remove();
					}
					catch ( NoSuchElementException e ) { }
				}
		 
				// Once m_bTerminate is set, work already taken off the queue is discarded, and the
				// loop runs until the queue is empty and then exits.
				if ((!m_bTerminate) && (work != null)) {
					// do the work
					work.run();
				}
		 
				// see if it's time to quit the thread
				if (work == null) {
					// The thread blocks only when the queue is empty. postRunnable and quit both
					// notify to wake it, so the queue and flag are checked again under the lock: a
					// notify sent after the queue was found empty is not lost.
					if (!m_bTerminate) {
						// wait to be signaled
						synchronized (this) {
							try { if (m_WorkQueue.isEmpty() && !m_bTerminate) this.wait(); }
							catch (InterruptedException e) { }
						}
					}
					if (m_bTerminate) {
						// quit the thread
						break;
					}
				}
			}
		}
	}
	
}
