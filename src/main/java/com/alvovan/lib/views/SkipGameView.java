package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * The play-forever "Skip" control; touches reach it through the activity's hit test.
 */
public class SkipGameView extends TextView
{
	public SkipGameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A short pulse as feedback, then the listener.
	 */
	public void handleOnSkipClick(View.OnClickListener listener)
	{
		ScaleAnimation pulse = new ScaleAnimation(1f, 0.85f, 1f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulse.setDuration(120);
		pulse.setRepeatCount(1);
		pulse.setRepeatMode(Animation.REVERSE);
		startAnimation(pulse);
		if (listener != null)
		{
			listener.onClick(this);
		}
	}
}
