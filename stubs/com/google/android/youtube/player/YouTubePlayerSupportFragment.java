package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube player: a plain support Fragment that plays nothing. It shows a black
 * box naming the video and reports the start of the given time range at once and its end after
 * the range's length, ten times faster. Subclasses get the hooks below.
 */
public class YouTubePlayerSupportFragment extends Fragment
{
	private static final float TIME_SCALE = 0.1f;
	private static final float DEFAULT_LENGTH_SECONDS = 5;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mPlayedMs;
	private long mResumedAt = -1;
	private boolean mEnded;
	private final Runnable mEnd = new Runnable()
	{
		@Override
		public void run()
		{
			mEnded = true;
			mResumedAt = -1;
			onVideoEnded();
		}
	};

	/**
	 * Call before the fragment is added; seconds of the range, end < 0 for a default length.
	 */
	public void cueVideo(String videoId, float startSeconds, float endSeconds)
	{
		Bundle args = new Bundle();
		args.putString("yt_id", videoId);
		float length = endSeconds >= 0 ? Math.max(0, endSeconds - startSeconds) : DEFAULT_LENGTH_SECONDS;
		args.putLong("yt_length_ms", (long) (length * 1000 * TIME_SCALE));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TextView view = new TextView(inflater.getContext());
		view.setBackgroundColor(Color.BLACK);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setText("Video " + (getArguments() != null ? getArguments().getString("yt_id") : ""));
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		play();
	}

	@Override
	public void onPause()
	{
		pause();
		super.onPause();
	}

	public void play()
	{
		if (mEnded || mResumedAt >= 0 || !isResumed())
		{
			return;
		}
		String videoId = getArguments() != null ? getArguments().getString("yt_id") : null;
		if (videoId == null || videoId.length() == 0)
		{
			mEnded = true;
			onError();
			return;
		}
		mResumedAt = SystemClock.uptimeMillis();
		if (mPlayedMs == 0)
		{
			onVideoStarted();
		}
		onPlaying();
		mHandler.postDelayed(mEnd, Math.max(0, getArguments().getLong("yt_length_ms") - mPlayedMs));
	}

	public void pause()
	{
		if (mResumedAt < 0)
		{
			return;
		}
		mHandler.removeCallbacks(mEnd);
		mPlayedMs += SystemClock.uptimeMillis() - mResumedAt;
		mResumedAt = -1;
		onPaused();
	}

	/**
	 * Back to the start of the range.
	 */
	public void seekToStart()
	{
		mHandler.removeCallbacks(mEnd);
		mPlayedMs = 0;
		mResumedAt = -1;
		mEnded = false;
		play();
	}

	@Override
	public void onDestroyView()
	{
		mHandler.removeCallbacks(mEnd);
		mResumedAt = -1;
		super.onDestroyView();
	}

	protected void onVideoStarted()
	{
	}

	protected void onVideoEnded()
	{
	}

	protected void onPlaying()
	{
	}

	protected void onPaused()
	{
	}

	protected void onError()
	{
	}
}
