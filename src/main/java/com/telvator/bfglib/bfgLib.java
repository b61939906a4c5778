package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;

//------------------------------------------------------------------------
// The bfgLib class is the root of all bfgLib functionality. It is used 
// to initialize and close down components when the main activity 
// is started and stopped. 
//------------------------------------------------------------------------
public class bfgLib
{  
	// application context of the started activity
	private static Context g_AppContext = null;
	// activity the library was started with
	private static Activity g_Activity = null;
	// asset manager of the started activity
	private static AssetManager g_AssetManager = null;
	
    //-------------------------------------------------------------
    // Used by external utilities to get a reference to the Activity 
    // currently associated with this singleton instance.
    //-------------------------------------------------------------
    public static Activity getActivity()
    {
    	// Returns null until start() has been called.
    	return g_Activity;
    }
    
    //-------------------------------------------------------------
    // Used by external utilities to get a reference to the Application Context currently
    // associated with this singleton instance.
    //-------------------------------------------------------------
    public static Context getAppContext()
    {
    	return g_AppContext;
    }
    
    //-------------------------------------------------------------
    // Used by external utilities to get a reference to the AssetManager for this app
    //-------------------------------------------------------------
    public static AssetManager getAssetManager()
    {
    	return g_AssetManager;
    }

    //-------------------------------------------------------------
    // Places all bfgLib components into a paused state
    //-------------------------------------------------------------
    public static void pause() 
    {
		// Pausing runs in the reverse of the resume and start order, so components started later
		// are paused first.
		bfgAds.pause();
		bfgSplash.pause();
		bfgRating.pause();
		bfgReporting.pause();
		udidTracker.pause();
		bfgReachability.pause();
		bfgUtils.pause();
    }

    //-------------------------------------------------------------
    // Resumes the state of a paused bfgLib
    //-------------------------------------------------------------
    public static void resume() 
    {
        // Resuming runs in the same order as start.
        bfgUtils.resume();
		bfgReachability.resume();
		udidTracker.resume();
		bfgReporting.resume();
		bfgRating.resume();
        bfgSplash.resume();
        bfgAds.resume();
    }

    //-------------------------------------------------------------
    // Initializes the bfgLib and sets up components
    //-------------------------------------------------------------
    public static void start(Activity activity) 
    {
    	// reporting system: game started event
    	HashMap<String,String> paramMap = new HashMap<String,String>();
    	// The globals are set before strings are loaded and components started, so anything that
    	// goes through getActivity, getAppContext or getAssetManager during startup sees this
    	// activity.
    	bfgLib.g_Activity = activity;
    	// The application context outlives the activity and is used below to look up system
    	// services.
    	g_AppContext = activity.getApplicationContext();
    	g_AssetManager = activity.getAssets();
    	bfgStrings.loadStrings("bfglib.bfgstrings");
   	    bfgUtils.start();
		bfgReachability.start();
		udidTracker.start();
		bfgReporting.start();
		bfgRating.start();
        bfgSplash.start();
        bfgAds.start();

        //Generate extra data about the current environment
        WindowManager wm = (WindowManager)g_AppContext.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // getWidth and getHeight give the default display size in pixels for the current
        // orientation.
        Integer screenWidth = d.getWidth();
        Integer screenHeight = d.getHeight();
        Integer androidSDK = Build.VERSION.SDK_INT;
        
        //Add extra event data
        paramMap.put("screen_width", screenWidth.toString());
        paramMap.put("screen_height", screenHeight.toString());
        paramMap.put("sdk_version", androidSDK.toString());
        paramMap.put("device_manufacturer", Build.MANUFACTURER);
        paramMap.put("device_model", Build.MODEL);
        paramMap.put("device_product", Build.PRODUCT);

		// This is reported last, after bfgReporting and every other component have started.
		bfgReporting.reportEventWithParams("game_started", paramMap);
    }
    
    //-------------------------------------------------------------
    // Shuts down the bfgLib when the game quits.
    //-------------------------------------------------------------
    public static void stop()
    {
        // Shutdown runs in the reverse of the start order.
        bfgAds.stop();
        bfgSplash.stop();
        bfgRating.stop();
		bfgReporting.stop();
		udidTracker.stop();
        bfgReachability.stop();
        bfgUtils.stop();
    }
}
