package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter: it only logs.
 */
public class Crashlytics
{
	public static void log(String message)
	{
		Log.i("Crashlytics", message);
	}

	public static void setString(String key, String value)
	{
		Log.i("Crashlytics", key + "=" + value);
	}
}
