package com.alvovan.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A HorizontalScrollView that reports its measure specs before measuring, so a listener can size
 * the content for this same pass.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView
{
	public interface OnMeasureListener
	{
		/**
		 * init is true the first time the view is measured with a real size.
		 */
		void measureInvoked(boolean init, int measuredWidth, int measuredHeight);
	}

	private OnMeasureListener mMeasureListener;
	private boolean mInitDone;

	public HorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setMeasureListener(OnMeasureListener listener)
	{
		mMeasureListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mMeasureListener != null)
		{
			boolean init = !mInitDone && View.MeasureSpec.getSize(widthMeasureSpec) > 0 && View.MeasureSpec.getSize(heightMeasureSpec) > 0;
			mInitDone |= init;
			mMeasureListener.measureInvoked(init, widthMeasureSpec, heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
