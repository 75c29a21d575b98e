package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost ad service: an interstitial that shows reports closed at once.
 */
public class Chartboost
{
	public interface Delegate
	{
		void didCloseInterstitial(String location);
	}

	private static Delegate delegate;

	public static boolean isAnyViewVisible()
	{
		return false;
	}

	public static void setDelegate(Delegate newDelegate)
	{
		delegate = newDelegate;
	}

	public static void showInterstitial(String location)
	{
		if (delegate != null)
		{
			delegate.didCloseInterstitial(location);
		}
	}
}
