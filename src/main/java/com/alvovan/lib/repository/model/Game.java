package com.alvovan.lib.repository.model;

import android.graphics.Rect;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An installed game: a folder holding Album.FILE_NAME and its media. A game whose folder is still empty
 * downloads metaInfo.filePath and unpacks it there when it is prepared.
 */
public class Game extends StateObservable
{
	public String path;
	public GameMetaInfo metaInfo;
	private Album album;

	public Game(String path, GameMetaInfo metaInfo)
	{
		this.path = path;
		this.metaInfo = metaInfo;
	}

	public String getPath()
	{
		return path;
	}

	public synchronized Album getAlbum()
	{
		if (album == null)
		{
			album = Album.read(new File(path));
		}
		return album;
	}

	private List<Action> getAllActions()
	{
		List<Action> actions = new ArrayList<Action>();
		for (Photo photo : getAlbum().getReadyPhotos())
		{
			actions.addAll(photo.getActions());
		}
		return actions;
	}

	/**
	 * The index of the action among all actions of the ready photos, or -1.
	 */
	public int getIndexOfAction(Action action)
	{
		List<Action> actions = getAllActions();
		for (int i = 0; i < actions.size(); i++)
		{
			if (actions.get(i) == action)
			{
				return i;
			}
		}
		return -1;
	}

	public int getQuestionsCount()
	{
		return getAllActions().size();
	}

	public int getScoredQuestionsCount()
	{
		int count = 0;
		for (Action action : getAllActions())
		{
			count += action.shouldCountScore() ? 1 : 0;
		}
		return count;
	}

	/**
	 * One point a scored question, and one a piece on puzzle pages.
	 */
	public int getMaximumTotalScoreForGame()
	{
		int total = 0;
		for (Photo photo : getAlbum().getReadyPhotos())
		{
			for (Action action : photo.getActions())
			{
				if (photo.getEngineType() == Photo.EngineType.PUZZLE_ENGINE)
				{
					total += action.getReadyShapes().size();
				}
				else if (action.shouldCountScore())
				{
					total++;
				}
			}
		}
		return total;
	}

	/**
	 * The album's frame scaled to fit inside the rect, centred in it.
	 */
	public Rect gameAspectFit(Rect rect)
	{
		float scale = Math.min((float) rect.width() / getAlbum().getWidth(), (float) rect.height() / getAlbum().getHeight());
		int width = Math.round(getAlbum().getWidth() * scale);
		int height = Math.round(getAlbum().getHeight() * scale);
		int left = rect.left + (rect.width() - width) / 2;
		int top = rect.top + (rect.height() - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	public int getCoverType()
	{
		return getAlbum() == null ? 0 : getAlbum().getCoverType();
	}

	/**
	 * The pages' engine markers with their action counts, joined like the score string: "Q1.P1.S1".
	 */
	public String getContentString()
	{
		StringBuilder sb = new StringBuilder();
		for (Photo photo : getAlbum().getReadyPhotos())
		{
			if (sb.length() > 0)
			{
				sb.append(".");
			}
			sb.append(photo.getEngineType().getEngineTypeMarker()).append(photo.getActions().size());
		}
		return sb.toString();
	}

	public boolean isLoaded()
	{
		return getCurrentState() == State.LOADED;
	}

	public boolean isLoading()
	{
		return getCurrentState() == State.LOADING;
	}

	public boolean isNotLoaded()
	{
		return getCurrentState() == State.NOT_LOADED;
	}

	public boolean isLoadingFailed()
	{
		return getCurrentState() == State.LoadingFAILED;
	}

	public boolean isReadyToPlay()
	{
		return isLoaded() && getAlbum() != null && !getAlbum().getReadyPhotos().isEmpty();
	}

	/**
	 * Starts loading unless the game is loading or loaded already; reload starts it anyway.
	 */
	public void prepareAsync(boolean reload)
	{
		if (reload || isNotLoaded() || isLoadingFailed())
		{
			startLoading();
		}
	}

	public float getCurrentProgress()
	{
		return currentProgress;
	}

	@Override
	protected LoadingTask createLoadingTask()
	{
		return new LoadingTask()
		{
			@Override
			protected boolean load() throws Exception
			{
				File folder = new File(path);
				if (!new File(folder, Album.FILE_NAME).exists() && metaInfo != null && metaInfo.filePath != null)
				{
					download(folder);
				}
				synchronized (Game.this)
				{
					album = Album.read(folder);
				}
				return album != null;
			}

			/**
			 * Fetches the archive with progress up to 0.9, then unpacks it.
			 */
			private void download(File folder) throws Exception
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(ConnectionManager.resolveUrl(metaInfo.filePath)).openConnection();
				try
				{
					int length = connection.getContentLength();
					File archive = new File(folder.getParentFile(), folder.getName() + ".ttb");
					archive.getParentFile().mkdirs();
					InputStream in = connection.getInputStream();
					java.io.FileOutputStream out = new java.io.FileOutputStream(archive);
					byte[] buffer = new byte[8192];
					int read;
					long total = 0;
					while ((read = in.read(buffer)) > 0)
					{
						out.write(buffer, 0, read);
						total += read;
						if (length > 0)
						{
							progress(0.9f * total / length);
						}
					}
					out.close();
					in.close();
					Utils.unzip(new java.io.FileInputStream(archive), folder);
					archive.delete();
				}
				finally
				{
					connection.disconnect();
				}
			}
		};
	}
}
