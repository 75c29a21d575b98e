package com.alvovan.lib.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The player's scroll area: scrolled fully right the game fills the screen (navigation closed),
 * scrolled to the left edge the navigation area shows. A drag snaps to the nearer side.
 */
public class PlayHorizontalScrollView extends HorizontalScrollView
{
	private static final int ANIMATION_MS = 250;
	private ObjectAnimator mAnimator;

	public PlayHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private int getMaxScroll()
	{
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	public boolean isScrollable()
	{
		return getMaxScroll() > 0;
	}

	public boolean isClosed()
	{
		return getScrollX() >= getMaxScroll();
	}

	public void closeNavigation()
	{
		scrollAnimated(getMaxScroll());
	}

	public void openNavigation()
	{
		scrollAnimated(0);
	}

	/**
	 * Snaps to the nearer side.
	 */
	public void animateToSide()
	{
		if (getScrollX() * 2 < getMaxScroll())
		{
			openNavigation();
		}
		else
		{
			closeNavigation();
		}
	}

	private void scrollAnimated(int x)
	{
		if (mAnimator != null)
		{
			mAnimator.cancel();
		}
		if (getScrollX() == x)
		{
			return;
		}
		mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.start();
	}

	/**
	 * Never takes touches from the game (puzzle drags); flings are handled by the activity.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			// No fling: the drag ends by snapping to a side. A copy, as the activity reads ev.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			animateToSide();
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN && mAnimator != null)
		{
			mAnimator.cancel();
		}
		return super.onTouchEvent(ev);
	}

	public void finilize()
	{
		if (mAnimator != null)
		{
			mAnimator.cancel();
			mAnimator = null;
		}
		setMeasureListener(null);
	}
}
