package com.alvovan.lib.player.challenge;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.modes.challenge.views.ChallengeInfoView;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;

/**
 * A GamePlayer under the album's limits: global time and lives for the whole game, activity
 * time and lives for each page. The clock ticks every second while the player waits for the user
 * (not paused, between pages or during a video); wrong taps and illegal puzzle drops cost a life.
 * Running out of time or lives fails the challenge and ends the game.
 */
public class GamePlayerForChallengeMode extends GamePlayer
{
	private static final int TICK_MS = 1000;

	private long mGlobalTimeLeft, mActivityTimeLeft;
	private int mGlobalLivesLeft, mActivityLivesLeft;
	private boolean mPageRunning, mTimerRunning;
	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			tick();
		}
	};

	public GamePlayerForChallengeMode(Game game, PlayGameActivity activity)
	{
		super(game, activity);
		mGlobalTimeLeft = album().getGlobalTimeLimit();
		mGlobalLivesLeft = album().getGlobalLivesLimit();
	}

	@Override
	protected ScoreCounter createScoreCounter()
	{
		return new ChallengeScoreCounter(this, mActivity);
	}

	private Album album()
	{
		return getGame().getAlbum();
	}

	@Override
	public boolean isPlayerInRegularMode()
	{
		return false;
	}

	@Override
	public boolean isPlayerInChallengeMode()
	{
		return true;
	}

	@Override
	public boolean shouldBlockDrawer()
	{
		return true;
	}

	@Override
	public boolean isTimeGlobalChallengeModeActivated()
	{
		return album().getGlobalTimeLimit() > 0;
	}

	public boolean isLivesGlobalChallengeModeActivated()
	{
		return album().getGlobalLivesLimit() > 0;
	}

	public boolean isTimeActivityChallengeModeActivated()
	{
		return album().getActivityTimeLimit() > 0;
	}

	public boolean isLivesActivityChallengeModeActivated()
	{
		return album().getActivityLivesLimit() > 0;
	}

	/**
	 * Seconds left: the page's while a page with an activity limit runs, else the game's.
	 */
	public long getTimeLeft()
	{
		boolean activity = isTimeActivityChallengeModeActivated() && (mPageRunning || !isTimeGlobalChallengeModeActivated());
		return activity ? mActivityTimeLeft : mGlobalTimeLeft;
	}

	/**
	 * Lives left: the page's while a page with an activity limit runs, else the game's.
	 */
	public int getLivesLeft()
	{
		boolean activity = isLivesActivityChallengeModeActivated() && (mPageRunning || !isLivesGlobalChallengeModeActivated());
		return activity ? mActivityLivesLeft : mGlobalLivesLeft;
	}

	public float getActivityTimeLimit()
	{
		return album().getActivityTimeLimit();
	}

	public int getCurrentPhotoIndex()
	{
		return getSelectedPhotoIndex();
	}

	/**
	 * Between pages the clock stops unless the game has a global time limit.
	 */
	public void destroyTimerAfterGlobalChallengeActivationStatusChecking()
	{
		if (!isTimeGlobalChallengeModeActivated())
		{
			stopTimer();
		}
	}

	@Override
	protected void onPageStarted()
	{
		mActivityTimeLeft = album().getActivityTimeLimit();
		mActivityLivesLeft = album().getActivityLivesLimit();
		mPageRunning = true;
		startTimer();
		updateInfoView();
	}

	@Override
	protected void onPageEnded()
	{
		if (mPageRunning)
		{
			((ChallengeScoreCounter) mScoreCounter).addBonusEntity();
		}
		mPageRunning = false;
	}

	@Override
	protected void onWrongAnswer()
	{
		if (mFinished)
		{
			return;
		}
		if (isLivesGlobalChallengeModeActivated())
		{
			mGlobalLivesLeft--;
		}
		if (isLivesActivityChallengeModeActivated())
		{
			mActivityLivesLeft--;
		}
		updateInfoView();
		if ((isLivesGlobalChallengeModeActivated() && mGlobalLivesLeft <= 0) || (isLivesActivityChallengeModeActivated() && mActivityLivesLeft <= 0))
		{
			fail();
		}
	}

	@Override
	protected void finishGame()
	{
		stopTimer();
		endPlay();
		ChallengeScoreCounter.ResultEntity result = ((ChallengeScoreCounter) mScoreCounter).calculateChallengeResults();
		if (mListener != null)
		{
			mListener.challengeFinshedWithResult(result, getScoreString());
		}
	}

	@Override
	public void finalizePlayer()
	{
		stopTimer();
		super.finalizePlayer();
	}

	private void fail()
	{
		((ChallengeScoreCounter) mScoreCounter).challengeFailed();
		mPageRunning = false;
		finishGame();
	}

	private void tick()
	{
		mTimerRunning = false;
		if (mFinished)
		{
			return;
		}
		if (!mPaused && !mTransition && !mWaitingVideo)
		{
			if (isTimeGlobalChallengeModeActivated())
			{
				mGlobalTimeLeft--;
			}
			if (isTimeActivityChallengeModeActivated() && mPageRunning)
			{
				mActivityTimeLeft--;
			}
			updateInfoView();
			if ((isTimeGlobalChallengeModeActivated() && mGlobalTimeLeft <= 0) || (isTimeActivityChallengeModeActivated() && mPageRunning && mActivityTimeLeft <= 0))
			{
				fail();
				return;
			}
		}
		startTimer();
	}

	private void startTimer()
	{
		if (!mTimerRunning && !mFinished && (isTimeGlobalChallengeModeActivated() || isTimeActivityChallengeModeActivated()))
		{
			mTimerRunning = true;
			mHandler.postDelayed(mTick, TICK_MS);
		}
	}

	private void stopTimer()
	{
		mHandler.removeCallbacks(mTick);
		mTimerRunning = false;
	}

	private void updateInfoView()
	{
		ChallengeInfoView view = mActivity != null ? mActivity.getChallengeInfoView() : null;
		if (view != null)
		{
			boolean time = isTimeGlobalChallengeModeActivated() || isTimeActivityChallengeModeActivated();
			boolean lives = isLivesGlobalChallengeModeActivated() || isLivesActivityChallengeModeActivated();
			view.update(time ? getTimeLeft() : -1, lives ? getLivesLeft() : -1);
		}
	}
}
