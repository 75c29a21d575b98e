/*
 * Builds a YouTube player fragment cued to a video and time range, and forwards its player events
 * to a listener. The listener is a static field, so building a new fragment replaces the listener
 * of any earlier one, and events from every instance go to the latest listener.
 */
package com.alvovan.lib.fragments;

import android.util.Pair;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * The video of an action, played for its time range; state changes go to one static listener,
 * which the activity clears before removing the fragment.
 */
public class YouTubeFragmentImp extends YouTubePlayerSupportFragment
{
	public interface IOnChangeStateListener
	{
		void onPlaying();

		void onPaused();

		void onStopped();

		void onVideoStarted();

		void onVideoEnded();

		void onError();

		void onInitializationFailure();
	}

	private static IOnChangeStateListener sListener;

	public static YouTubePlayerSupportFragment build(String videoId, Pair<Float, Float> timeRange, IOnChangeStateListener listener)
	{
		YouTubeFragmentImp fragment = new YouTubeFragmentImp();
		// A missing start becomes 0, and a missing end becomes -1, which is passed on to cueVideo.
		float start = timeRange != null && timeRange.first != null ? timeRange.first : 0;
		float end = timeRange != null && timeRange.second != null ? timeRange.second : -1;
		fragment.cueVideo(videoId, start, end);
		// Set after cueing, replacing the listener for all instances.
		setOnChangeStateListener(listener);
		return fragment;
	}

	public static void setOnChangeStateListener(IOnChangeStateListener listener)
	{
		sListener = listener;
	}

	public void replay()
	{
		seekToStart();
	}

	@Override
	protected void onVideoStarted()
	{
		// Each event is dropped while no listener is set, for example after the activity has
		// cleared it.
		if (sListener != null)
		{
			sListener.onVideoStarted();
		}
	}

	@Override
	protected void onVideoEnded()
	{
		if (sListener != null)
		{
			sListener.onVideoEnded();
		}
	}

	@Override
	protected void onPlaying()
	{
		if (sListener != null)
		{
			sListener.onPlaying();
		}
	}

	@Override
	protected void onPaused()
	{
		if (sListener != null)
		{
			sListener.onPaused();
		}
	}

	@Override
	protected void onError()
	{
		if (sListener != null)
		{
			sListener.onError();
		}
	}
}
