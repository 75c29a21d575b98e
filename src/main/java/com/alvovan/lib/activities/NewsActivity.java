/*
 * Base screen that shows news popups and interstitial ads. While resumed, and if news is wanted,
 * it observes NewsCenter and asks it to load. Each news item delivered through update is shown on
 * the UI thread as a web page inflated into parentView(). Closing a popup removes its item from
 * NewsCenter and opens the next one, so items appear one at a time. Interstitials come from
 * Chartboost or AdMob, chosen at random, unless the subclass turns ads off or the remove-ads
 * purchase is held.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.R;
import com.alvovan.lib.managers.AdvertsManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.NewsResponse;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Base of the app's screens: shows news from NewsCenter as popups over parentView() while in front,
 * and the interstitial ads.
 */
public abstract class NewsActivity extends FragmentActivity implements Observer
{
	private static final String INTERSTITIAL_UNIT_ID = "interstitial";
	/**
	 * Shared by all screens to choose between the two ad services.
	 */
	private static final Random random = new Random();
	protected AdvertsManager mAdvertsManager;
	protected InterstitialAd mInterstitialAd;
	protected Typeface boldTypeface;
	private View newsPopup;

	public interface IOnChartboostInterstitialAdClosedListener
	{
		void handleCloseEvent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAdvertsManager = AdvertsManager.getInstance();
		boldTypeface = Typeface.DEFAULT_BOLD;
		// The AdMob interstitial is preloaded 2 seconds after creation through AdvertsManager,
		// which drops any preload another screen scheduled earlier.
		if (shouldShowFullScreenAds())
		{
			mAdvertsManager.schedulePullRequest(new Runnable()
			{
				@Override
				public void run()
				{
					configureInterstitialAdmob();
				}
			}, 2000);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The observer is added only when NewsCenter exists; onPause removes it without that
		// check.
		if (shouldShowNews() && NewsCenter.exists())
		{
			NewsCenter.staticAddObserver(this);
			NewsCenter.getInstance().loadNewsIfNeeded();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		NewsCenter.staticDeleteObserver(this);
	}

	protected boolean shouldShowNews()
	{
		return true;
	}

	public abstract ViewGroup parentView();

	protected abstract Class<? extends BaseMainActivity> getMainActivityClass();

	protected void onNewsPopupDidDisappearCallback()
	{
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Only notifications that carry a news item open a popup; all other data is ignored.
		if (data instanceof NewsResponse.New)
		{
			final NewsResponse.New item = (NewsResponse.New) data;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showPopup(item.url, NewsActivity.this, item);
				}
			});
		}
	}

	/**
	 * Shows the page at url over parentView(); one popup at a time. Closing removes the item and shows the next.
	 */
	public void showPopup(String url, Activity activity, final NewsResponse.New item)
	{
		// Nothing is shown while a popup is already up, when the screen has no parent view, or
		// when the url is null; the skipped item is not queued here.
		if (newsPopup != null || parentView() == null || url == null)
		{
			return;
		}
		newsPopup = LayoutInflater.from(activity).inflate(R.layout.news_popup, parentView(), false);
		WebView webView = (WebView) newsPopup.findViewById(R.id.news_web_view);
		webView.setWebViewClient(new WebViewClient());
		// The url goes through ConnectionManager.resolveUrl, as the server requests in
		// ContentManager do.
		webView.loadUrl(ConnectionManager.resolveUrl(url));
		newsPopup.findViewById(R.id.news_close_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parentView().removeView(newsPopup);
				// Cleared before the next item is fetched, so the recursive showPopup call passes
				// its one-popup check.
				newsPopup = null;
				if (item != null && NewsCenter.exists())
				{
					NewsCenter.getInstance().removeNew(item);
				}
				onNewsPopupDidDisappearCallback();
				NewsResponse.New next = NewsCenter.exists() ? NewsCenter.getInstance().getNextNew() : null;
				// A finishing screen opens no further popup.
				if (next != null && !isFinishing())
				{
					showPopup(next.url, NewsActivity.this, next);
				}
			}
		});
		parentView().addView(newsPopup);
	}

	public AdvertsManager getAdvertsManager()
	{
		return mAdvertsManager;
	}

	protected boolean isAdsCanBeShown()
	{
		return true;
	}

	protected boolean shouldShowFullScreenAds()
	{
		return true;
	}

	protected void configureInterstitialAdmob()
	{
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(INTERSTITIAL_UNIT_ID);
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows an interstitial of one of the ad services; the listener runs when it closes. False when none
	 * may show.
	 */
	protected boolean showRandomAdvert(final IOnChartboostInterstitialAdClosedListener listener)
	{
		// Returns false without calling the listener, so in that case the caller must continue on
		// its own.
		if (!isAdsCanBeShown() || InAppPurchaseManager.getInstance().isRemoveAdsPurchased())
		{
			return false;
		}
		if (random.nextBoolean())
		{
			// The delegate clears itself on close, so a later Chartboost close does not call this
			// listener again.
			Chartboost.setDelegate(new Chartboost.Delegate()
			{
				@Override
				public void didCloseInterstitial(String location)
				{
					Chartboost.setDelegate(null);
					listener.handleCloseEvent();
				}
			});
			Chartboost.showInterstitial("Default");
		}
		else
		{
			// A new AdMob ad is requested when none is loaded, before the close listener is
			// attached.
			if (mInterstitialAd == null || !mInterstitialAd.isLoaded())
			{
				configureInterstitialAdmob();
			}
			mInterstitialAd.setAdListener(new AdListener()
			{
				@Override
				public void onAdClosed()
				{
					listener.handleCloseEvent();
				}
			});
			mInterstitialAd.show();
		}
		return true;
	}

	protected void handleRemoveAdsButtonClickEvent()
	{
		InAppPurchaseManager.getInstance().purchaseRemoveAds(this);
	}
}
