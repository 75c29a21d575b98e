package com.alvovan.lib.utils;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small view helpers of the player.
 */
public class UiUtils
{
	private static final int PRESSED_TINT = 0x66000000;

	/**
	 * Whether a touch at window coordinates (x, y) falls on the view; false for a null or not
	 * shown view.
	 */
	public static boolean isViewContains(View view, int x, int y)
	{
		if (view == null || !view.isShown())
		{
			return false;
		}
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()).contains(x, y);
	}

	/**
	 * Darkens the view's image (or background) while pressed; clicks still go through.
	 */
	public static void makeButtonSelectable(View view)
	{
		if (view == null)
		{
			return;
		}
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Drawable drawable = v instanceof ImageView && ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground();
				if (drawable != null)
				{
					int action = event.getActionMasked();
					if (action == MotionEvent.ACTION_DOWN)
					{
						drawable.setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
					}
					else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
					{
						drawable.clearColorFilter();
						v.invalidate();
					}
				}
				return false;
			}
		});
	}

	/**
	 * Sets the typeface on every TextView in the tree; a null typeface changes nothing.
	 */
	public static void setTypefaceToAllObject(View view, Typeface typeface)
	{
		if (view == null || typeface == null)
		{
			return;
		}
		if (view instanceof TextView)
		{
			((TextView) view).setTypeface(typeface);
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				setTypefaceToAllObject(group.getChildAt(i), typeface);
			}
		}
	}
}
