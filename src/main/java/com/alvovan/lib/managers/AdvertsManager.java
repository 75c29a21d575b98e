/*
 * Holds the interstitial schedule for the process: one delayed preload task on the main thread,
 * and three countdown counters that decide when an ad is due. Each decrement method returns true
 * on every Nth call and then restarts its count.
 */
package com.alvovan.lib.managers;

import android.os.Handler;
import android.os.Looper;

/**
 * Says when an interstitial is due: each counter brings one on every n-th turn.
 */
public class AdvertsManager
{
	/**
	 * Periods: every third call for the home screen, every second call for both end-screen
	 * counters.
	 */
	static final int HOME_SCREEN_EVERY = 3;
	static final int BEFORE_END_SCREEN_EVERY = 2;
	static final int DISMISS_END_SCREEN_EVERY = 2;
	private static AdvertsManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The pending preload; scheduling a new one first removes this one from the handler.
	 */
	private Runnable pullRequest;
	private int homeScreenCounter = HOME_SCREEN_EVERY;
	private int beforeEndScreenCounter = BEFORE_END_SCREEN_EVERY;
	private int dismissEndScreenCounter = DISMISS_END_SCREEN_EVERY;

	/**
	 * Each start of the app counts anew.
	 */
	public static void init()
	{
		instance = new AdvertsManager();
	}

	public static AdvertsManager getInstance()
	{
		return instance;
	}

	/**
	 * Schedules the preload of an interstitial; a newer one replaces it.
	 */
	public void schedulePullRequest(Runnable request, long delayMillis)
	{
		cancelPullRequest();
		pullRequest = request;
		handler.postDelayed(request, delayMillis);
	}

	public void cancelPullRequest()
	{
		if (pullRequest != null)
		{
			handler.removeCallbacks(pullRequest);
			pullRequest = null;
		}
	}

	/**
	 * Restarts only the two end-screen counters; the home-screen count continues.
	 */
	public void resetPlayGameSpecificAdsCounters()
	{
		beforeEndScreenCounter = BEFORE_END_SCREEN_EVERY;
		dismissEndScreenCounter = DISMISS_END_SCREEN_EVERY;
	}

	public boolean decrementHomeScreenCounter()
	{
		// Example with a period of 3: the first two calls leave 2 and 1 and return false, the
		// third reaches 0, returns true and resets to 3, so calls 3, 6 and 9 return true.
		if (--homeScreenCounter > 0)
		{
			return false;
		}
		homeScreenCounter = HOME_SCREEN_EVERY;
		return true;
	}

	public boolean decrementBeforeEndScreenCounter()
	{
		if (--beforeEndScreenCounter > 0)
		{
			return false;
		}
		beforeEndScreenCounter = BEFORE_END_SCREEN_EVERY;
		return true;
	}

	public boolean decrementDismissEndScreenCounter()
	{
		if (--dismissEndScreenCounter > 0)
		{
			return false;
		}
		dismissEndScreenCounter = DISMISS_END_SCREEN_EVERY;
		return true;
	}
}
