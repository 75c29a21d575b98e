/*
 * Shared set-up for the player tests: start opens a game in GamePlayActivity and pulls out its
 * GamePlayer, and the touch helpers turn album coordinates into view pixels. start must run before
 * any other helper, because they read activity or player.
 */
package com.alvovan.lib.player;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.activities.GamePlayActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.newdrawing.player.PlayGameView;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the player on a game, touches its PlayGameView in album coordinates and reads the end popup.
 */
abstract class PlayerTestBase
{
	protected GamePlayActivity activity;
	protected GamePlayer player;

	protected void start(String path) throws Exception
	{
		activity = TestSupport.startPlayer(path);
		// mGamePlayer is private in PlayGameActivity, so reflection reads it.
		Field field = PlayGameActivity.class.getDeclaredField("mGamePlayer");
		field.setAccessible(true);
		player = (GamePlayer) field.get(activity);
		// Idles past the first transition plus 200 ms, so the first page is ready for taps.
		idle(GamePlayer.TRANSITION_MS + 200);
	}

	protected static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void touch(View view, int action, float x, float y)
	{
		// Event times are 0; only the action and the position matter here.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Sends a down at the start point and an up at the end point, both scaled from album
	 * coordinates to view pixels by the view's path scale.
	 */
	protected void drag(float fromX, float fromY, float toX, float toY)
	{
		PlayGameView view = (PlayGameView) activity.findViewById(R.id.background_player_layout);
		float scale = view.getPathScale();
		touch(view, MotionEvent.ACTION_DOWN, fromX * scale, fromY * scale);
		touch(view, MotionEvent.ACTION_UP, toX * scale, toY * scale);
	}

	protected void tap(float x, float y)
	{
		drag(x, y, x, y);
	}

	protected String text(int id)
	{
		// Challenge mode has its own finish popup, so the popup looked up depends on the mode.
		View popup = activity.findViewById(player.isPlayerInChallengeMode() ? R.id.challenge_finished_popup : R.id.popup);
		return ((TextView) popup.findViewById(id)).getText().toString();
	}
}
