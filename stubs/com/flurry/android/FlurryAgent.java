package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (its analytics server can't be had here): one agent that
 * opens and closes sessions and writes each event to the log. Nothing goes over the network.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static final FlurryAgent agent = new FlurryAgent();

	// the agent has been prepared
	boolean q_2 = false;
	private String apiKey;
	private boolean sessionOpen = false;

	public static synchronized void onStartSession(Context context, String key) {
		agent.apiKey = key;
		new e(agent, context, false).run();
	}

	public static synchronized void onEndSession(Context context) {
		if (agent.sessionOpen) {
			agent.sessionOpen = false;
			Log.i(TAG, "session closed");
		}
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	// Prepares the agent for the application.
	static void access$500(FlurryAgent flurryAgent, Context context) {
		flurryAgent.q_2 = true;
		Log.v(TAG, "agent prepared for " + context.getPackageName());
	}

	// Opens a session with the API key.
	static void access$1000(FlurryAgent flurryAgent, Context context, boolean reportNow) {
		flurryAgent.sessionOpen = true;
		Log.i(TAG, "session opened with key " + flurryAgent.apiKey);
	}
}
