package com.alvovan.lib.views.popups;

import android.content.Context;
import android.util.AttributeSet;

import com.alvovan.lib.R;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;

/**
 * The challenge's end popup: score, time bonus, lives bonus and total.
 */
public class ChallengeGameFinishedPopup extends GameFinishedPopup
{
	public ChallengeGameFinishedPopup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.challenge_finished_popup;
	}

	/**
	 * Shows the result, then posts it off the UI thread like the regular popup.
	 */
	public void showResult(ChallengeScoreCounter.ResultEntity result, final String scoreString)
	{
		setText(R.id.popup_result, R.string.views_score, result.mUserScore);
		setText(R.id.popup_time_bonus, R.string.views_time_bonus, result.mTimeBonus);
		setText(R.id.popup_lives_bonus, R.string.views_lives_bonus, result.mLivesBonus);
		setText(R.id.popup_total, R.string.views_total, result.mTotalScore);
		show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				postResults(scoreString);
			}
		}).start();
	}
}
