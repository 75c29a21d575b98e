package com.alvovan.lib.views.popups;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The end-of-game popup: result, best and stars, with Home, Like, Share and Next. It also queues
 * the result of a store game for the server.
 */
public class GameFinishedPopup extends RelativeLayout implements View.OnClickListener
{
	public interface GameFinishedPopupListener
	{
		void onGameExit();

		void onGameLike(View likeButton, ViewGroup parentView);

		void onGameNext();

		void onGameShare(View view);
	}

	private GameFinishedPopupListener mListener;
	private View.OnClickListener mNextGameListener;
	private ScoreCounter mScoreCounter;
	protected Game mGame;
	private boolean mShown;

	public GameFinishedPopup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, getLayoutId(), this);
		setBackgroundColor(getResources().getColor(R.color.views_dim));
		// keeps taps away from the game below
		setClickable(true);
		for (int id : new int[] {R.id.popup_exit_btn, R.id.popup_like_btn, R.id.popup_next_btn, R.id.popup_share_btn})
		{
			findViewById(id).setOnClickListener(this);
		}
	}

	protected int getLayoutId()
	{
		return R.layout.game_finished_popup;
	}

	public void setListener(GameFinishedPopupListener listener)
	{
		mListener = listener;
	}

	public void setGame(Game game)
	{
		mGame = game;
	}

	/**
	 * The player's counter: what it adds goes with the posted result.
	 */
	public void setScoreCounter(ScoreCounter scoreCounter)
	{
		mScoreCounter = scoreCounter;
	}

	/**
	 * A preview (from the editor) has nothing to like and no next game.
	 */
	public void setPreviewMode(boolean previewMode)
	{
		int visibility = previewMode ? GONE : VISIBLE;
		findViewById(R.id.popup_like_btn).setVisibility(visibility);
		findViewById(R.id.popup_next_btn).setVisibility(visibility);
	}

	/**
	 * Hidden until show().
	 */
	public void prepare()
	{
		mShown = false;
		setVisibility(GONE);
	}

	/**
	 * stars is ScoreCounter.calculateResults: this play's result and whether it is a new best.
	 */
	public void setup(int score, int best, Pair<Integer, Boolean> stars)
	{
		int result = stars != null && stars.first != null ? stars.first : score;
		int perfect = mScoreCounter != null ? mScoreCounter.perfectResult() : 0;
		TextView resultView = (TextView) findViewById(R.id.popup_result);
		resultView.setText(perfect > 0 ? getResources().getString(R.string.views_result, result, perfect) : getResources().getString(R.string.views_score, result));
		setText(R.id.popup_best, R.string.views_best, Math.max(best, result));
		findViewById(R.id.popup_new_best).setVisibility(stars != null && Boolean.TRUE.equals(stars.second) ? VISIBLE : GONE);
		// 3 stars for a perfect play, 1 or 2 in between, none for 0
		int starCount = result <= 0 || perfect <= 0 ? 0 : (result >= perfect ? 3 : 1 + 2 * result / perfect);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3; i++)
		{
			text.append(i < starCount ? '\u2605' : '\u2606');
		}
		((TextView) findViewById(R.id.popup_stars)).setText(text);
	}

	protected void setText(int viewId, int formatId, long value)
	{
		TextView view = (TextView) findViewById(viewId);
		if (view != null)
		{
			view.setText(getResources().getString(formatId, value));
		}
	}

	/**
	 * Off the UI thread: queues a store game's result ("report" plus what the score counter adds)
	 * and sends the queue.
	 */
	public void postResults(String scoreString)
	{
		if (mGame == null || mGame.metaInfo == null || TextUtils.isEmpty(mGame.metaInfo.storePk))
		{
			return;
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("report", scoreString);
		data.put("pk", mGame.metaInfo.storePk);
		if (mScoreCounter != null)
		{
			HashMap<String, Object> info = new HashMap<String, Object>();
			mScoreCounter.addAdditionalGameResultInfo(info);
			for (Map.Entry<String, Object> entry : info.entrySet())
			{
				data.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		PostGameResultHandler.putResult(new PostGameResultHandler.ResultEntity(ConnectionManager.RESULTS_URL, data));
		PostGameResultHandler.postResults();
	}

	public void show()
	{
		mShown = true;
		setVisibility(VISIBLE);
		bringToFront();
		startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
	}

	public boolean isPopupShown()
	{
		return mShown;
	}

	/**
	 * When enabled, Next calls nextGameListener (play forever) instead of onGameNext.
	 */
	public void configureAutoDownLoadMode(boolean enabled, View.OnClickListener nextGameListener)
	{
		mNextGameListener = enabled ? nextGameListener : null;
	}

	@Override
	public void onClick(View v)
	{
		if (mListener == null)
		{
			return;
		}
		int id = v.getId();
		if (id == R.id.popup_exit_btn)
		{
			mListener.onGameExit();
		}
		else if (id == R.id.popup_like_btn)
		{
			mListener.onGameLike(v, this);
		}
		else if (id == R.id.popup_share_btn)
		{
			mListener.onGameShare(v);
		}
		else if (id == R.id.popup_next_btn)
		{
			if (mNextGameListener != null)
			{
				mNextGameListener.onClick(v);
			}
			else
			{
				mListener.onGameNext();
			}
		}
	}
}
