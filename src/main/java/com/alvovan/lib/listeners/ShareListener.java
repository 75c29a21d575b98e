package com.alvovan.lib.listeners;

/**
 * Steps of ShareUtils.shareGame that the caller shows.
 */
public interface ShareListener
{
	void onLoginNeeded();

	void onUploadToServerNeeded();

	void onGetDescriptionStart();

	void onGetDescriptionFinished();
}
