/*
 * Drives play-forever mode in the game player, where a skip button moves straight on to a related
 * game. The mode is switched on through PlayForeverManager before the activity starts. The active
 * network is set first through Robolectric's ConnectivityManager shadow: Wi-Fi keeps the mode,
 * mobile data asks the user, and no network turns it off. Related games reach the Repository in
 * the background, so the tests wait for them with TestSupport.waitFor.
 */
package com.alvovan.lib.player;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.activities.GamePlayActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayForeverTest
{
	/**
	 * A negative type means offline, with no active network at all. Any other value becomes a
	 * connected network of that ConnectivityManager type.
	 */
	private static void network(int type)
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The mode is enabled before the player starts so that its start-up sees it. One second of
	 * looper time then lets that start-up finish.
	 */
	private static GamePlayActivity playInForeverMode() throws Exception
	{
		String path = TestSupport.pathOf("101");
		PlayForeverManager.enableForeverMode();
		GamePlayActivity player = TestSupport.startPlayer(path);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return player;
	}

	/**
	 * Sends a single ACTION_DOWN through the activity at the centre of the view as placed in the
	 * window, so the touch goes through the same dispatch a finger would.
	 */
	private static void tap(GamePlayActivity player, View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, 0));
	}

	@Test
	public void skipOnWifiStartsTheNextRelatedGame() throws Exception
	{
		network(ConnectivityManager.TYPE_WIFI);
		final GamePlayActivity player = playInForeverMode();
		final View skip = player.findViewById(R.id.skip_game_button);
		assertEquals(View.VISIBLE, skip.getVisibility());
		// The related games 201 and 202 are added to the repository, yet the allowed list still
		// holds only the two samples.
		TestSupport.waitFor(() -> Repository.getInstance().getItemByStorePK("201") != null && Repository.getInstance().getItemByStorePK("202") != null);
		assertEquals("related games stay off the launcher", 2, Repository.getInstance().getAllowedItems().size());
		TestSupport.waitFor(() -> !PlayForeverManager.isGamesLoading());
		assertNull("a null news_url opens no news", player.findViewById(R.id.news_close_button));
		Game next = Repository.getInstance().getItemByStorePK("201");
		// Skipping to 201 shows the loading screen only while its download is still running. That
		// depends on timing, so the check is conditional.
		tap(player, skip);
		if (!next.isLoaded())
		{
			assertTrue(player.isPlayForeverLoadingProgressShown());
		}
		TestSupport.waitFor(() -> player.isFinishing());
		// The player finishes and hands back the next game's path as its result.
		assertEquals(next.getPath(), shadowOf(player).getResultIntent().getStringExtra(PlayGameActivity.GAME_PATH));
	}

	@Test
	public void failedNextDownloadHidesTheLoadingScreenAndPlayGoesOn() throws Exception
	{
		network(ConnectivityManager.TYPE_WIFI);
		GamePlayActivity player = playInForeverMode();
		TestSupport.waitFor(() -> !PlayForeverManager.isGamesLoading() && Repository.getInstance().getItemByStorePK("201") != null);
		Game next = Repository.getInstance().getItemByStorePK("201");
		// Setting the state by hand puts the skip into its waiting branch. The NOT_LOADED state
		// set afterwards must hide the loading screen and keep this player open.
		next.setCurrentState(StateObservable.State.LOADING);
		tap(player, player.findViewById(R.id.skip_game_button));
		assertTrue(player.isPlayForeverLoadingProgressShown());
		next.setCurrentState(StateObservable.State.NOT_LOADED);
		assertFalse(player.isPlayForeverLoadingProgressShown());
		assertFalse(player.isFinishing());
	}

	@Test
	public void onMobileDataNoTurnsTheModeOff() throws Exception
	{
		network(ConnectivityManager.TYPE_MOBILE);
		GamePlayActivity player = playInForeverMode();
		DialogFragment question = (DialogFragment) player.getFragmentManager().findFragmentByTag("");
		assertNotNull(question);
		((AlertDialog) question.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets the handling of the negative answer run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, player.findViewById(R.id.skip_game_button).getVisibility());
		assertFalse(PlayForeverManager.isPlayForeverModeEnabled());
		// Declining on mobile data hides the skip, disables the mode and stores the refusal in the
		// settings.
		assertTrue(Repository.getInstance().getSettingsWrapper().isPlayForeverOnMobileNotApproved());
	}

	@Test
	public void offlineTurnsTheModeOff() throws Exception
	{
		network(-1);
		GamePlayActivity player = playInForeverMode();
		// With no network the mode is switched off at start, without asking.
		assertFalse(PlayForeverManager.isPlayForeverModeEnabled());
		assertEquals(View.GONE, player.findViewById(R.id.skip_game_button).getVisibility());
	}
}
