/*
 * Writes one debug log line per screen life-cycle event: the event name, then the screen's simple
 * class name when a screen is given.
 */
package com.prinenix.socialone;

import android.app.Activity;
import android.util.Log;

/**
 * Logs the life cycle of the app's screens.
 */
final class ActivityTracker {
	
	private static final String TAG = "ActivityTracker";
	
	private ActivityTracker() {
	}
	
	private static void log(String event, Activity activity) {
		// Example: activityPaused on a screen of class Main logs "paused Main"; activityRestarted
		// passes null, so only "restarted" is logged.
		Log.d(TAG, event + (activity != null ? " " + activity.getClass().getSimpleName() : ""));
	}
	
	static void activityCreated(Activity activity) { log("created", activity); }
	
	static void activityStarted(Activity activity) { log("started", activity); }
	
	static void activityRestarted() { log("restarted", null); }
	
	static void activityResumed(Activity activity) { log("resumed", activity); }
	
	static void backPressed(Activity activity) { log("back pressed", activity); }
	
	static void activityPaused(Activity activity) { log("paused", activity); }
	
	static void activityStopped(Activity activity) { log("stopped", activity); }
	
	static void activityDestroyed(Activity activity) { log("destroyed", activity); }
}
