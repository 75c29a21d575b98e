package com.alvovan.lib.modes.challenge.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvovan.lib.R;

import java.util.Locale;

/**
 * The challenge panel: time and lives left. Hidden until show(); the challenge player updates it
 * every second.
 */
public class ChallengeInfoView extends TextView
{
	public ChallengeInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setVisibility(GONE);
	}

	public void show()
	{
		setVisibility(VISIBLE);
		bringToFront();
	}

	/**
	 * Seconds and lives left; a negative value leaves that part out.
	 */
	public void update(long timeLeft, int livesLeft)
	{
		String text = "";
		if (timeLeft >= 0)
		{
			text = getContext().getString(R.string.challenge_info_time, String.format(Locale.US, "%d:%02d", timeLeft / 60, timeLeft % 60));
		}
		if (livesLeft >= 0)
		{
			text += (text.length() > 0 ? "   " : "") + getContext().getString(R.string.challenge_info_lives, livesLeft);
		}
		setText(text);
	}
}
