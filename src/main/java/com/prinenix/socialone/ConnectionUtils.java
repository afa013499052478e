/*
 * Stores the application Context once and asks its ConnectivityManager for the active network on
 * every call; nothing is cached between calls. Both checks answer false when there is no Context,
 * no manager or no active network.
 */
package com.prinenix.socialone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the ConnectivityManager of the app Context that
 * ActivityInitializer hands over. Before that it answers false.
 */
public final class ConnectionUtils {

	private static Context context;

	private ConnectionUtils() {
	}

	public static void initialize(final Context context) {
		// Storing the application Context means this static field keeps no screen alive.
		ConnectionUtils.context = context.getApplicationContext();
	}

	/** The app Context given to initialize; AudioCacheMap finds its cache folder through it */
	static Context getContext() {
		return context;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		if (context == null) { return null; }
		final ConnectivityManager manager =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/** Whether a network is connected or connecting */
	public static boolean isOnline() {
		final NetworkInfo info = getActiveNetworkInfo();
		// A connecting network counts here, so this can be true before data can flow; isConnected
		// is the stricter check.
		return info != null && info.isConnectedOrConnecting();
	}

	/** Whether a network is connected */
	public static boolean isConnected() {
		final NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
