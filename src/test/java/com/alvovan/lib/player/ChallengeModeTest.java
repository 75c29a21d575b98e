/*
 * Plays the challenge sample "102" in GamePlayerForChallengeMode and checks the finish popup.
 * Answering every question in time gives the score plus a time bonus and a lives bonus; running
 * out of lives gives the score alone.
 */
package com.alvovan.lib.player;

import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.player.challenge.GamePlayerForChallengeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChallengeModeTest extends PlayerTestBase
{
	/**
	 * Waits a second for the popup to appear, then compares each of its lines with the expected
	 * text.
	 */
	private void assertPopup(int score, int timeBonus, int livesBonus, int total)
	{
		idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.challenge_finished_popup).getVisibility());
		assertEquals("Score: " + score, text(R.id.popup_result));
		assertEquals("Time bonus: " + timeBonus, text(R.id.popup_time_bonus));
		assertEquals("Lives bonus: " + livesBonus, text(R.id.popup_lives_bonus));
		assertEquals("Total: " + total, text(R.id.popup_total));
	}

	@Test
	public void answeringAllInTimeGivesBonusesForTimeAndLivesLeft() throws Exception
	{
		start(TestSupport.pathOf("102"));
		GamePlayerForChallengeMode challenge = (GamePlayerForChallengeMode) player;
		// a tick each second from the page's start, away from the phase's edges; none while paused
		idle(5500);
		// The five paused seconds must not count down, so only the 10.5 running seconds before and
		// after the pause give ticks, ten in all.
		activity.pause();
		idle(5000);
		activity.resume();
		idle(5000);
		// The tap at (300, 250) misses and costs a life before the right tap at (100, 100) moves
		// play to the next page.
		tap(300, 250);
		tap(100, 100);
		idle(GamePlayer.TRANSITION_MS);
		assertEquals(1, player.getSelectedPhotoIndex());
		tap(290, 150);
		// Ten ticks leave 50 seconds, and the single miss leaves two lives.
		assertEquals(50, challenge.getTimeLeft());
		// Worked: the time bonus 100*50/60 cuts to 83 and the lives bonus 100*2/3 cuts to 66, yet
		// the total is 100 + 83.33 + 66.67 = 250, not 249.
		assertEquals(2, challenge.getLivesLeft());
		// bonuses cut to ints one by one, the total from their exact sum
		assertPopup(100, 100 * 50 / 60, 100 * 2 / 3, 250);
	}

	@Test
	public void runningOutOfLivesEndsWithoutBonuses() throws Exception
	{
		start(TestSupport.pathOf("102"));
		tap(100, 100);
		idle(GamePlayer.TRANSITION_MS);
		// After one right answer, three wrong taps on the next page use up the lives, so the popup
		// shows 50 and both bonuses as 0.
		for (int i = 0; i < 3; i++)
		{
			tap(100, 100);
		}
		assertPopup(50, 0, 0, 50);
	}
}
