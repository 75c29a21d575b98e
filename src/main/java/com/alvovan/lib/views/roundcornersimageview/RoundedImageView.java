/*
 * Keeps one clip path, rebuilt in onSizeChanged and applied around the normal image drawing in
 * onDraw.
 */
package com.alvovan.lib.views.roundcornersimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a circle (a square view) or a pill (otherwise).
 */
public class RoundedImageView extends ImageView
{
	private final Path mClip = new Path();

	public RoundedImageView(Context context)
	{
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Half the shorter side: a 100x100 view gets radius 50 and becomes a circle, while a
		// 200x80 view gets radius 40 and becomes a pill.
		float radius = Math.min(w, h) / 2f;
		mClip.reset();
		mClip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Saving and then restoring by count limits the clip to this draw, so later drawing on the
		// canvas is not clipped.
		int saved = canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
