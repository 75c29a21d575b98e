package com.flurry.android;

import android.util.Log;

/**
 * Stand-in for the Flurry analytics agent: it only logs.
 */
public class FlurryAgent
{
	public static void logEvent(String event)
	{
		Log.i("FlurryAgent", "event " + event);
	}

	public static void onEvent(String event)
	{
		Log.i("FlurryAgent", "event " + event);
	}

	public static void onPageView()
	{
		Log.i("FlurryAgent", "page view");
	}
}
