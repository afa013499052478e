/*
 * Hands the app Context to ConnectionUtils as each screen is created; until then its network
 * checks answer false.
 */
package com.prinenix.socialone;

import android.app.Activity;

/**
 * Sets up the app-wide helpers when a screen is created.
 */
final class ActivityInitializer {
	
	private ActivityInitializer() {
	}
	
	static void initialize(Activity activity) {
		ConnectionUtils.initialize(activity.getApplicationContext());
	}
}
