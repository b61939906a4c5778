package com.telvator.bfglib;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

//------------------------------------------------------------------------
// This class is used to manage the display of the game rating popup.
//------------------------------------------------------------------------
public class bfgRating 
{
	/**
	 * Only one callback is kept; setRatingAdCallback replaces it.
	 */
	private static Runnable m_RatingRunnable = null;
	
	//--------------------------------------------------------------
    // Indicate that the user has performed an event which is
    // considered significant in terms of usage of the game. 
    //
    // Once the number of significant events reaches the configured
    // "rating_significant_events" value, the rating popup is shown,
    // unless the user already rated the game.
    //
    // Without calling this method, no rating popup will be generated.
    //--------------------------------------------------------------
	public static void userDidSignificantEvent()
	{
		// If either stored number cannot be parsed, the event is neither counted nor acted on. It
		// is still reported when only the required count fails to parse.
		try
		{
			// A missing or empty count is treated as 0.
			String eventcount = bfgSettings.getValue("rating_current_events");
			String numSignReq = bfgSettings.getConfig("rating_significant_events");
			if (eventcount == null || eventcount.length() <= 0)
				eventcount = "0";
			int numSignEvents = Integer.parseInt(eventcount);
			if (numSignReq == null || numSignReq.length() <= 0)
				numSignReq = "0";
			Log.v("bfgRating","significant rating event " + eventcount + " of " + numSignReq);
			bfgReporting.reportEvent("rating_significant_event");
			
			// The count is compared before it is incremented, and it stops growing once it reaches
			// the requirement. With 3 required, calls one to three raise the count to 3, and every
			// call from the fourth on tries the popup. A requirement of 0 shows the popup on the
			// first call.
			if (numSignEvents >= Integer.parseInt(numSignReq))
			{
				String ratingkey = bfgSettings.getValue("rating_done");
				if (ratingkey == null || !ratingkey.equals("1"))
				{
					// show the rating popup on a separate thread if rating not already complete
			    	Thread t = new Thread(new Runnable() 
			    	{ 
			    		// Each call that reaches the threshold starts a new thread.
			    		// showRatingPopup checks rating_done itself before showing anything.
			    		public void run() { showRatingPopup(); }
			        });
					t.start();
				}
			}
			else
				bfgSettings.setValue("rating_current_events", Integer.toString(numSignEvents+1));
		}
		catch (NumberFormatException e)
		{}
	}
	
	//--------------------------------------------------------------
    // Rates the game right away by opening the configured rating action.
    // 
    // Does nothing if no rating action is configured. If the device is 
    // not connected to the internet, an alert is shown instead.
    //--------------------------------------------------------------
	public static void rateGameImmediately()
	{
		// A null or empty ratingaction makes this method do nothing.
		String ratingurl = bfgSettings.getConfig("ratingaction");
		// if the URL is valid, mark the game as rated and open the rating URL
		if (ratingurl != null)
		{
			if (ratingurl.length() > 0)
			{
				if (bfgReachability.isInternetReachable())
				{
					// Clearing the postpone time stops resume() from showing the popup again.
					bfgSettings.setValue("rating_postpone_time", "");
					// The game is marked as rated before the intent is started, so a failure to
					// open the URL still leaves it rated.
					bfgSettings.setValue("rating_done", "1");
					Log.v("bfgRating","game rated");
					bfgReporting.reportEvent("rating_yes");
					try
					{ 
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ratingurl));
						bfgLib.getActivity().startActivity(i); 
					} 
					catch(Exception e) 
					{
						Log.v("bfgRating","exception while executing rating intent: "+e.toString());
					}
				}
				else
				{
					Log.v("bfgRating","game rating requested, but no connectivity available");
					bfgReporting.reportEvent("rating_yes_no_connectivity");
					bfgUtils.showAlertPopup(bfgStrings.stringFromKey("bfglib/no_connectivity_caption"), bfgStrings.stringFromKey("bfglib/no_connectivity_body"));
				}
			}
		}
	}
	
	//--------------------------------------------------------------
    // Invokes the user-specified callback when the rating ad is tapped.
    //--------------------------------------------------------------
	protected static void ratingAdTapped()
	{
		// The callback runs synchronously on the caller's thread.
		if (m_RatingRunnable != null)
			m_RatingRunnable.run();
	}
	
	//-------------------------------------------------------------
	// Pauses the ratings module of the library. Currently does nothing
	//-------------------------------------------------------------
	protected static void pause()
	{
	}

	//-------------------------------------------------------------
	// Resumes the ratings module. This results in a rating popup if the
	// user requested to wait before rating the game
	//-------------------------------------------------------------
	protected static void resume()
	{
		// A non-empty postpone time means the user chose "later". showRatingPopup decides whether
		// that time has passed.
		String postponeTime = bfgSettings.getValue("rating_postpone_time");
		if (postponeTime != null)
		{
			if (postponeTime.length() > 0)
			{
				Log.v("bfgRating","showing postponed rating popup on resume");
		    	Thread t = new Thread(new Runnable() 
		    	{ 
		    		public void run() 
		    		{
		    			// There is a one-second delay before the popup; an interruption only shows
		    			// it sooner.
		    			try{Thread.sleep(1000);}
		    			catch(InterruptedException ie){}
		    			showRatingPopup();
		    		}
		        });
				t.start();		
			}
		}
	}
	
	//--------------------------------------------------------------
    // Sets the callback to run when the user taps the rate game ad.
    //--------------------------------------------------------------
	public static void setRatingAdCallback(Runnable callback)
	{
		m_RatingRunnable = callback;
	}
	
	//-------------------------------------------------------------
	// Pops up a rating popup for the user to fill out. If the user wants
	// to postpone it, wait 20 minutes before another request is made.
	// If the user refuses, the game is marked as rated and no further
	// popups appear.
	//-------------------------------------------------------------
	public static void showRatingPopup()
	{
		// do nothing if the rating is already complete
		String ratingDone = bfgSettings.getValue("rating_done");
		if (ratingDone == null || !ratingDone.equals("1"))
		{
			int retval = -1;
			String postponeTimeStr = bfgSettings.getValue("rating_postpone_time");
	  	
			String []bttns = {bfgStrings.stringFromKey("bfglib/ratingpopup_yes"),
				bfgStrings.stringFromKey("bfglib/ratingpopup_later"),
				bfgStrings.stringFromKey("bfglib/ratingpopup_no")};
			// 0 means no postponement is pending. An unparseable stored time also stays 0, so the
			// popup is shown.
			Long postponeTime = 0L;
	  	
			// if the postponement time has passed, run
			// the popup once more
			if (postponeTimeStr != null)
			{
				if (postponeTimeStr.length() > 0)
				{
					try {
						postponeTime = Long.parseLong(postponeTimeStr);
					} catch (NumberFormatException e) {}
				}
			}
			// Choosing "later" at time T stores T + 1200000. Calls before that time show nothing.
			if (postponeTime == 0 || System.currentTimeMillis() >= postponeTime)
			{
				// The returned index follows the bttns order: 0 for yes, 1 for later, 2 for no.
				// Any other value, such as -1, changes nothing.
				retval = bfgUtils.showQuestionPopup(bfgStrings.stringFromKey("bfglib/ratingpopup_caption"),bttns);
				/*
				 * depending on the button chosen, rate the game, postpone
				 * the rating or record the refusal.
				*/
				switch(retval)
				{
					case 0:
						// rate the game right away
						rateGameImmediately();
						break;
					case 1:
						// No report event is sent for a postponement.
						Log.v("bfgRating","game rating postponed");
						// 20 minutes = 1200000 msec
						bfgSettings.setValue("rating_postpone_time", Long.toString(System.currentTimeMillis() + 1200000));
						break;
					case 2:
						// A refusal sets rating_done just as a rating does, so no popup appears
						// again. rating_refused records the difference.
						bfgSettings.setValue("rating_postpone_time", "");
						bfgSettings.setValue("rating_done", "1");
						bfgSettings.setValue("rating_refused", "1");
						Log.v("bfgRating","game rating refused");
						bfgReporting.reportEvent("rating_no");
						break;
				}
			}
		}
	}
	
  //-------------------------------------------------------------
  // Starts the rating module of the library; currently has no function
  //-------------------------------------------------------------
  protected static void start()
  {
  }
  
  //-------------------------------------------------------------
  // Halts the rating module; currently has no function
  //-------------------------------------------------------------
  protected static void stop()
  {
  }
}
