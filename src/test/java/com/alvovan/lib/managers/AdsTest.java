/*
 * Exercises ad handling around the game player: the countdowns in the AdvertsManager singleton
 * that decide when an interstitial is due, closing the player with back press, and the remove-ads
 * button, which hides the banner only after BillingService reports the purchase. Each player run
 * opens sample game "101" through TestSupport and lets the main looper run before any view is
 * checked.
 */
package com.alvovan.lib.managers;

import android.os.Looper;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.activities.GamePlayActivity;
import com.alvovan.stubs.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	/**
	 * Opens sample game "101" and advances the main looper by two seconds, so the layout, the
	 * banner and any delayed start-up work settle before a test reads views.
	 */
	private GamePlayActivity startPlayer() throws Exception
	{
		GamePlayActivity player = TestSupport.startPlayer(TestSupport.pathOf("101"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return player;
	}

	@Test
	public void countersBringAnInterstitialOnTheirTurn()
	{
		// Worked: the home-screen countdown returns true on its third call only and then starts
		// again, so the fourth call is false.
		AdvertsManager manager = AdvertsManager.getInstance();
		assertFalse(manager.decrementHomeScreenCounter());
		assertFalse(manager.decrementHomeScreenCounter());
		assertTrue(manager.decrementHomeScreenCounter());
		assertFalse(manager.decrementHomeScreenCounter());
		// The before-end countdown needs two calls. The call made before the reset is discarded,
		// so after resetPlayGameSpecificAdsCounters it is the second call, not the first, that
		// returns true.
		assertFalse(manager.decrementBeforeEndScreenCounter());
		manager.resetPlayGameSpecificAdsCounters();
		assertFalse(manager.decrementBeforeEndScreenCounter());
		assertTrue(manager.decrementBeforeEndScreenCounter());
	}

	@Test
	public void backClosesThePlayerWithOrWithoutAnInterstitial() throws Exception
	{
		// Running HOME_SCREEN_EVERY players in a row puts one back press on the interstitial's
		// turn and the rest off it, and each one must still finish the activity.
		for (int i = 0; i < AdvertsManager.HOME_SCREEN_EVERY; i++)
		{
			GamePlayActivity player = startPlayer();
			player.onBackPressed();
			assertTrue(player.isFinishing());
		}
	}

	@Test
	public void removeAdsButtonComesBackUnpaidUnlessATestSetsThePurchase() throws Exception
	{
		GamePlayActivity player = startPlayer();
		View banner = player.findViewById(R.id.admobSmallAdViewContainer);
		View removeAds = player.findViewById(R.id.removeAdsBtn);
		assertEquals(View.VISIBLE, player.findViewById(R.id.admobSmallAdView).getVisibility());
		assertEquals(View.VISIBLE, removeAds.getVisibility());
		// Without a purchase, a click only shows the not-completed toast, and the banner stays.
		removeAds.performClick();
		assertEquals(player.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Once the purchase is recorded, the same click hides the banner container. A freshly
		// started player then shows neither the ad view nor the button.
		BillingService.setPurchased(player, InAppPurchaseManager.REMOVE_ADS_SKU);
		removeAds.performClick();
		assertEquals(View.GONE, banner.getVisibility());
		GamePlayActivity next = startPlayer();
		assertEquals(View.GONE, next.findViewById(R.id.admobSmallAdView).getVisibility());
		assertEquals(View.GONE, next.findViewById(R.id.removeAdsBtn).getVisibility());
	}
}
