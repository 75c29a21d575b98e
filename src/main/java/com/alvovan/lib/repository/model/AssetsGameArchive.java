/*
 * Unpacks a bundled .ttb archive from the app's assets into the games folder and registers the
 * result with the settings. unpack starts the loading task that StateObservable runs, and success
 * is judged by whether Album.FILE_NAME exists after unzipping.
 */
package com.alvovan.lib.repository.model;

import android.content.Context;

import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.Utils;

import java.io.File;

/**
 * A preinstalled game archive in the assets, unpacked into the games folder on first start.
 */
public class AssetsGameArchive extends StateObservable
{
	public final String path;
	private final GameMetaInfo metaInfo;
	private final Context context;
	private final SettingsWrapper settingsWrapper;

	public AssetsGameArchive(Context context, SettingsWrapper settingsWrapper, String path, GameMetaInfo metaInfo)
	{
		// Keeps the application context instead of the one passed in, so this object never holds
		// an activity.
		this.context = context.getApplicationContext();
		this.settingsWrapper = settingsWrapper;
		this.path = path;
		this.metaInfo = metaInfo;
	}

	public boolean isLoadingFailed()
	{
		return getCurrentState() == State.LoadingFAILED;
	}

	public void unpack()
	{
		startLoading();
	}

	@Override
	protected LoadingTask createLoadingTask()
	{
		// The folder takes the archive's file name without ".ttb"; e.g. "games/zoo.ttb" unpacks
		// into "zoo".
		final File folder = new File(SettingsWrapper.getGamesFolder(context), new File(path).getName().replace(".ttb", ""));
		return new LoadingTask()
		{
			@Override
			protected boolean load() throws Exception
			{
				Utils.unzip(context.getAssets().open(path), folder);
				// An archive without a game description counts as a failed load and is not added.
				return new File(folder, Album.FILE_NAME).exists();
			}

			@Override
			protected void onPostExecute(Boolean loaded)
			{
				// The game joins the list before the archive reports, so the repository sees it.
				if (loaded)
				{
					settingsWrapper.addGame(folder.getAbsolutePath(), metaInfo);
				}
				super.onPostExecute(loaded);
			}
		};
	}
}
