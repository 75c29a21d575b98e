/*
 * Plays a video from the Uri in its arguments in a VideoView, optionally limited to a time range
 * in seconds and scaled and shifted by a transform. Range and transform must be set before the
 * view is created, because onCreateView reads them only once. While the video plays, a 200 ms poll
 * on the main thread checks the position. When the range's end is reached, the poll pauses the
 * video and calls the completion listener itself. A natural end of the video reaches the same
 * listener through the VideoView.
 */
package com.alvovan.lib.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alvovan.lib.activities.PlayGameActivity;

/**
 * Plays the video Uri given in the arguments ("video_id") for the time range, placed by the
 * affine transform; without a Uri it plays nothing.
 */
public class VideoFragment extends Fragment
{
	/**
	 * Poll interval for the end of the range, in milliseconds.
	 */
	private static final int CHECK_MS = 200;
	private Pair<Float, Float> mRange;
	private Float[] mTransform;
	private MediaPlayer.OnCompletionListener mCompletionListener;
	private VideoView mVideoView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// ends the range: stops at its end second
	private final Runnable mRangeCheck = new Runnable()
	{
		@Override
		public void run()
		{
			if (mVideoView == null)
			{
				return;
			}
			// The range is in seconds and positions are in milliseconds; for an end of 12.5 s the
			// video pauses once the position reaches 12500 ms, up to one poll late.
			if (mRange != null && mRange.second != null && mVideoView.getCurrentPosition() >= mRange.second * 1000)
			{
				mVideoView.pause();
				if (mCompletionListener != null)
				{
					// For a range end the listener gets null instead of a MediaPlayer.
					mCompletionListener.onCompletion(null);
				}
			}
			else
			{
				// Before the end, or when no end is set, polling continues.
				mHandler.postDelayed(this, CHECK_MS);
			}
		}
	};

	public void setVideoRange(Pair<Float, Float> range)
	{
		mRange = range;
	}

	/**
	 * [a, b, c, d, tx, ty]; scale and translation are applied, null entries leave the default.
	 */
	public void setAffineTransform(Float[] transform)
	{
		mTransform = transform;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		mCompletionListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		String uri = getArguments() != null ? getArguments().getString(PlayGameActivity.VIDEO_ID_PARAMETER_KEY) : null;
		if (uri == null)
		{
			// Without a Uri an empty view is returned and mVideoView stays null, so play and pause
			// do nothing.
			return new View(inflater.getContext());
		}
		mVideoView = new VideoView(inflater.getContext());
		// The pivot sits at the top-left corner, so scaling keeps the view's origin fixed and the
		// translation is measured from it.
		mVideoView.setPivotX(0);
		mVideoView.setPivotY(0);
		if (mTransform != null && mTransform.length >= 6)
		{
			// Scale needs both a and d, and translation needs both tx and ty; if either value of a
			// pair is null, that pair is skipped.
			if (mTransform[0] != null && mTransform[3] != null)
			{
				mVideoView.setScaleX(mTransform[0]);
				mVideoView.setScaleY(mTransform[3]);
			}
			if (mTransform[4] != null && mTransform[5] != null)
			{
				mVideoView.setTranslationX(mTransform[4]);
				mVideoView.setTranslationY(mTransform[5]);
			}
		}
		mVideoView.setOnCompletionListener(mCompletionListener);
		mVideoView.setVideoURI(Uri.parse(uri));
		if (mRange != null && mRange.first != null)
		{
			// The start second is converted to milliseconds, so 3.2 becomes 3200.
			mVideoView.seekTo((int) (mRange.first * 1000));
		}
		play();
		return mVideoView;
	}

	public void pause()
	{
		// The poll stops first, so no range end is reported while paused.
		mHandler.removeCallbacks(mRangeCheck);
		if (mVideoView != null)
		{
			mVideoView.pause();
		}
	}

	public void play()
	{
		if (mVideoView != null)
		{
			mVideoView.start();
			// Any earlier poll is removed first, so repeated play calls leave a single poll
			// running.
			mHandler.removeCallbacks(mRangeCheck);
			mHandler.postDelayed(mRangeCheck, CHECK_MS);
		}
	}

	@Override
	public void onDestroyView()
	{
		pause();
		if (mVideoView != null)
		{
			mVideoView.stopPlayback();
			// Cleared so a poll or call that arrives after the view is gone does nothing.
			mVideoView = null;
		}
		super.onDestroyView();
	}
}
