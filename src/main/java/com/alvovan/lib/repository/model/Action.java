package com.alvovan.lib.repository.model;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A question on a page: its description, the shapes that answer it and an optional video.
 */
public class Action
{
	private String description;
	private boolean countScore;
	private List<Shape> shapes;
	private Video video;

	void bind(File folder)
	{
		if (shapes == null)
		{
			shapes = new ArrayList<Shape>();
		}
		for (Shape shape : shapes)
		{
			shape.bind(folder);
		}
	}

	public String getDescription()
	{
		return description;
	}

	public boolean shouldCountScore()
	{
		return countScore;
	}

	/**
	 * Shapes with an outline of at least three points.
	 */
	public List<Shape> getReadyShapes()
	{
		List<Shape> ready = new ArrayList<Shape>();
		for (Shape shape : shapes)
		{
			if (shape.getOutline().size() >= 3)
			{
				ready.add(shape);
			}
		}
		return ready;
	}

	public Video getVideo()
	{
		return video;
	}

	public static class Video
	{
		private String youTubeId;
		private float from;
		private float to;
		private Float[] transform;

		public String getYouTubeId()
		{
			return youTubeId;
		}

		public Pair<Float, Float> getTimeRange()
		{
			return new Pair<Float, Float>(from, to);
		}

		public Float[] getAffineTransform()
		{
			return transform;
		}
	}
}
