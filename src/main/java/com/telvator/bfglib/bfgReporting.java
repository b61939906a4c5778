/*
 * Wraps Flurry analytics. A session is opened lazily with the "flurryapikey" value from
 * bfgconfig.json and closed by stop. Both event methods open the session first, so an event sent
 * after stop starts a new one.
 */
package com.telvator.bfglib;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class bfgReporting
{
	
	/**
	 * Keeps the session from being opened or closed twice in a row.
	 */
	private static boolean g_bStarted = false;
	
	protected static void start()
	{
		if ( g_bStarted == false )
		{
			g_bStarted = true;
			
			Log.v( "bfgReporting", "start Flurry session" );
			FlurryAgent.onStartSession( bfgLib.getActivity(), bfgSettings.getConfig( "flurryapikey" ) );
		}
	}
	
	protected static void stop()
	{
		if ( g_bStarted == true )
		{
			g_bStarted = false;
			
			Log.v( "bfgReporting", "stop Flurry session" );
			FlurryAgent.onEndSession( bfgLib.getActivity() );
		}
	}
	
	protected static void pause() {}
	protected static void resume() {}
	
	public static void reportEvent( String eventName )
	{
		start();
		
		Log.v( "bfgReporting", "report event: " + eventName );
		FlurryAgent.onEvent( eventName );
	}
	
	public static void reportEventWithParams( String eventName, HashMap<String, String> params )
	{
		// The log line lists every pair in HashMap order, which is unspecified; Flurry receives
		// the map itself.
		Iterator<Map.Entry<String, String>>iterNames = params.entrySet().iterator();
		Map.Entry<String, String> name;
		String reportMessage = "report event: " + eventName;
		
		while ( iterNames.hasNext() )
		{
			name = iterNames.next();
			reportMessage = reportMessage + " with param " + name.getKey() + "=" + name.getValue();
		}
		
		start();
		
		Log.v( "bfgReporting", reportMessage );
		FlurryAgent.onEvent( eventName, params  );
	}
	
}
