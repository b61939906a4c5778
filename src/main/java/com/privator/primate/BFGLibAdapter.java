/*
 * Bridges Unity calls to the bfglib SDK. Static methods forward event reports, rating prompts and
 * ad display, while instance methods start, resume, pause and stop the library with the activity.
 * onStart registers a rating callback that sends an empty message to the Unity object and method
 * stored by setCallbackNames; until those names are set, the callback only logs.
 */
package com.privator.primate;

import android.app.Activity;
import android.util.Log;

import com.telvator.bfglib.bfgAds;
import com.telvator.bfglib.bfgLib;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReporting;
import com.unity3d.player.UnityPlayer;

public class BFGLibAdapter {

    private class RatingPleaCallback implements Runnable {
        public void run() {
            // The message is sent only when both names are set; otherwise it is skipped and
            // logged.
            if (unityObjectName != null && unityCallbackName != null) {
                UnityPlayer.UnitySendMessage(unityObjectName, unityCallbackName, "");
            }
            else {
                Log.d("BFGLibAdapter", "No Unity Object or Callback name! Please call Initialize");
            }
        }
    }

    /**
     * These are static so the static setter and every callback instance share one target.
     */
    protected static String unityObjectName;
    protected static String unityCallbackName;

    public static void setCallbackNames(String objectName, String callbackName) {
        unityObjectName = objectName;
        unityCallbackName = callbackName;
    }

	public static void flurryEvent(String action) {
        bfgReporting.reportEvent(action);
    }
	
	public static void ratingOpportunity() {
        bfgRating.userDidSignificantEvent();
    }
	
	public static void rateGameImmediately() {
        bfgRating.rateGameImmediately();
    }
    
    public static void showAds() {
        bfgAds.beginAds(bfgAds.Position.BOTTOM);
    }
    
    public static void hideAds() {
        bfgAds.endAds();
    }

    public void onStart(Activity activity) {
        bfgLib.start(activity);
        bfgRating.setRatingAdCallback(new RatingPleaCallback());
    }

    public void onResume() {
        bfgLib.resume();
    }

    public void onPause() {
        bfgLib.pause();
    }

    public void onStop() {
        bfgLib.stop();
    }
}
