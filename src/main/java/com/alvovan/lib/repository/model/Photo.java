/*
 * One page parsed from the album JSON: an image file name, the engine that plays it and its
 * actions. bind, called while the album is read, gives the page its folder and passes it down to
 * actions and shapes. Image paths are resolved against that folder. The engine enum maps JSON
 * names to the one-letter markers used in content strings.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a game: an image and the actions asked on it.
 */
public class Photo
{
	public enum EngineType
	{
		/**
		 * The lowercase JSON values map to these constants; a missing or unknown value leaves
		 * engine null, which getEngineType reads as QUESTION_ENGINE.
		 */
		@SerializedName("question") QUESTION_ENGINE("Q"),
		@SerializedName("puzzle") PUZZLE_ENGINE("P"),
		@SerializedName("soundboard") SOUNDBOARD_ENGINE("S");

		private final String marker;

		EngineType(String marker)
		{
			this.marker = marker;
		}

		public String getEngineTypeMarker()
		{
			return marker;
		}
	}

	private String image;
	private EngineType engine;
	private List<Action> actions;
	private transient File folder;

	void bind(File folder)
	{
		this.folder = folder;
		// Missing actions become an empty list, so callers can loop without null checks; such a
		// page is never ready.
		if (actions == null)
		{
			actions = new ArrayList<Action>();
		}
		for (Action action : actions)
		{
			action.bind(folder);
		}
	}

	boolean isReady()
	{
		return image != null && new File(folder, image).exists() && !actions.isEmpty();
	}

	public EngineType getEngineType()
	{
		return engine == null ? EngineType.QUESTION_ENGINE : engine;
	}

	public String getImagePath()
	{
		return new File(folder, image).getAbsolutePath();
	}

	/**
	 * The image scaled to fit width x height; second is the scale from album to bitmap pixels.
	 */
	public Pair<Bitmap, Float> getImage(int width, int height)
	{
		Bitmap source = BitmapFactory.decodeFile(getImagePath());
		// An unreadable file or a non-positive size returns the decoded bitmap, possibly null,
		// unscaled with scale 1.
		if (source == null || width <= 0 || height <= 0)
		{
			return new Pair<Bitmap, Float>(source, 1f);
		}
		// Keeps the aspect ratio: a 2000x1000 image in 500x500 gives scale min(0.25, 0.5) = 0.25
		// and a 500x250 bitmap.
		float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
		return new Pair<Bitmap, Float>(scaled, scale);
	}

	public List<Action> getActions()
	{
		return actions;
	}
}
