package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad services' interstitial: it loads at once, and showing it reports closed at once.
 */
public class InterstitialAd
{
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String id)
	{
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		loaded = true;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
		if (listener != null)
		{
			listener.onAdClosed();
		}
	}
}
