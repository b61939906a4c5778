/*
 * Offers two settings sources. getConfig reads fixed keys from the bundled bfgconfig.json, while
 * getValue and setValue keep changeable strings in the private SharedPreferences file
 * "bfglib_settings".
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgSettings
{
	
	private static JSONObject g_jsonObject = null;
	
	static String getConfig( String Key )
	{
		String value = "";
		
		// If the asset fails to load the field stays null, so each later call tries the read again
		// and returns "".
		if ( g_jsonObject == null )
			g_jsonObject = bfgUtils.readJsonFromAsset( "bfgconfig.json" );

		if ( g_jsonObject != null )
		{
			try
			{
				value = g_jsonObject.getString( Key );
				if ( value == null )
				{
					value = "";
				}
			}
			catch ( JSONException e )
			{
			}
		}
		
		return value;
	}
	
	public synchronized static String getValue( String key )
	{
		SharedPreferences pref = bfgLib.getAppContext().getSharedPreferences( "bfglib_settings", Context.MODE_PRIVATE );
		// Gives null for a key that was never set, unlike getConfig, which gives "".
		return pref.getString( key, null );
	}
	
	public synchronized static void setValue( String key, String value )
	{
		SharedPreferences pref = bfgLib.getAppContext().getSharedPreferences( "bfglib_settings", Context.MODE_PRIVATE );
		pref.edit().putString( key, value ).commit();
	}
	

}
