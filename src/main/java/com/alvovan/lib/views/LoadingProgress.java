/*
 * A full-size overlay built in code: a dimmed frame holding a centred column with a message, a
 * fixed-width horizontal bar and an indeterminate spinner. show and showInfinityProgress both go
 * through showWith, which resets the text and the bar and chooses which of the two indicators is
 * visible. setProgress later switches the view to the bar, and dismiss hides the whole overlay.
 */
package com.alvovan.lib.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.PlayForeverManager;

/**
 * The play-forever loading screen over the player: the next game's download progress, or a
 * spinner while it is unknown. Visible exactly while shown; it swallows touches.
 */
public class LoadingProgress extends FrameLayout
{
	private final TextView mMessage;
	private final ProgressBar mBar;
	private final ProgressBar mSpinner;

	public LoadingProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// About 80% opaque black, so the player stays faintly visible underneath.
		setBackgroundColor(0xCC000000);
		setClickable(true);
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		mMessage = new TextView(context);
		mMessage.setTextColor(Color.WHITE);
		mMessage.setTextSize(20);
		mMessage.setGravity(Gravity.CENTER);
		mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The range 0..100 matches the clamp in setProgress.
		mBar.setMax(100);
		mSpinner = new ProgressBar(context);
		box.addView(mMessage);
		// 240 dp converted to pixels by hand, e.g. 480 px at a density of 2.0.
		int barWidth = (int) (240 * getResources().getDisplayMetrics().density);
		box.addView(mBar, new LinearLayout.LayoutParams(barWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		box.addView(mSpinner);
		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void show(PlayForeverManager.GameEntity game)
	{
		showWith(game, false);
	}

	public void showInfinityProgress(PlayForeverManager.GameEntity game)
	{
		showWith(game, true);
	}

	private void showWith(PlayForeverManager.GameEntity game, boolean infinite)
	{
		// Without a game the generic loading text is shown; with one, the game's id fills the
		// format string.
		mMessage.setText(game != null ? getResources().getString(R.string.views_loading_game, game.mGameId) : getResources().getString(R.string.Loading));
		// Reset so that a bar reused from an earlier game does not start at its old value.
		mBar.setProgress(0);
		mBar.setVisibility(infinite ? GONE : VISIBLE);
		// Exactly one of the bar and the spinner is visible after this.
		mSpinner.setVisibility(infinite ? VISIBLE : GONE);
		setVisibility(VISIBLE);
		bringToFront();
	}

	/**
	 * 0..100; a known progress replaces the spinner.
	 */
	public void setProgress(int progress)
	{
		mBar.setVisibility(VISIBLE);
		mSpinner.setVisibility(GONE);
		// Out-of-range input is clamped: 150 shows as 100 and -5 as 0.
		mBar.setProgress(Math.max(0, Math.min(100, progress)));
	}

	public void dismiss()
	{
		setVisibility(GONE);
	}
}
