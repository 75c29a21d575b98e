/*
 * Parses the game description from JSON with Gson, then binds each photo to the game folder so
 * that pages, actions and shapes resolve their file names against it. The getters hand out the
 * parsed fields, and getReadyPhotos filters and caches the pages that can be played.
 */
package com.alvovan.lib.repository.model;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a game, read from Album.FILE_NAME in the game's folder.
 */
public class Album
{
	public static final String FILE_NAME = "game.json";

	private String name;
	private String originId;
	private int coverType;
	private int width;
	private int height;
	private int globalTimeLimit;
	private int globalLivesLimit;
	private int activityTimeLimit;
	private int activityLivesLimit;
	private List<Photo> photos;
	/**
	 * Transient, so Gson neither reads nor writes it; it is built on the first getReadyPhotos call
	 * and kept from then on.
	 */
	private transient List<Photo> readyPhotos;

	/**
	 * Null when the folder holds no readable game.
	 */
	public static Album read(File folder)
	{
		File file = new File(folder, FILE_NAME);
		if (!file.exists())
		{
			return null;
		}
		try
		{
			Reader reader = new FileReader(file);
			Album album = new Gson().fromJson(reader, Album.class);
			reader.close();
			// Gson gives null for an empty file, and an album without a photos list counts as
			// unreadable, so every album returned here has a non-null photos list.
			if (album == null || album.photos == null)
			{
				return null;
			}
			// Binding must come before anything resolves a file, since parsed photos, actions and
			// shapes hold no folder.
			for (Photo photo : album.photos)
			{
				photo.bind(folder);
			}
			return album;
		}
		catch (Exception e)
		{
			// Any parse or I/O error is reported as no game, just like a missing file.
			e.printStackTrace();
			return null;
		}
	}

	public String getName()
	{
		return name;
	}

	public List<Photo> getPhotos()
	{
		return photos;
	}

	/**
	 * Photos whose image is there and that ask something.
	 */
	public List<Photo> getReadyPhotos()
	{
		// Cached, so files added to the folder after the first call do not make a photo ready.
		if (readyPhotos == null)
		{
			readyPhotos = new ArrayList<Photo>();
			for (Photo photo : photos)
			{
				if (photo.isReady())
				{
					readyPhotos.add(photo);
				}
			}
		}
		return readyPhotos;
	}

	public String getOriginID()
	{
		return originId;
	}

	public int getCoverType()
	{
		return coverType;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getGlobalTimeLimit()
	{
		return globalTimeLimit;
	}

	public int getGlobalLivesLimit()
	{
		return globalLivesLimit;
	}

	public int getActivityTimeLimit()
	{
		return activityTimeLimit;
	}

	public int getActivityLivesLimit()
	{
		return activityLivesLimit;
	}

	public boolean hasChallengeLimits()
	{
		// A limit of zero or less means no limit; e.g. only activityLivesLimit = 3 makes this
		// true.
		return globalTimeLimit > 0 || globalLivesLimit > 0 || activityTimeLimit > 0 || activityLivesLimit > 0;
	}
}
