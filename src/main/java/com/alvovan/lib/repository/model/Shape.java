/*
 * An area of a page, parsed from the album JSON as a list of [x, y] points, together with the file
 * names of its recordings, which are resolved against the folder given by bind. The outline is
 * rebuilt as PointF objects on each call and serves drawing, hit tests and bounds alike.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An area of a page, a closed polygon in album coordinates, with its recordings.
 */
public class Shape
{
	/**
	 * Each inner array is read through its first two entries, as x then y.
	 */
	private float[][] outline;
	private List<String> recordings;
	private transient File folder;

	void bind(File folder)
	{
		this.folder = folder;
	}

	public List<PointF> getOutline()
	{
		List<PointF> points = new ArrayList<PointF>();
		if (outline != null)
		{
			for (float[] point : outline)
			{
				points.add(new PointF(point[0], point[1]));
			}
		}
		return points;
	}

	/**
	 * The scale turns album coordinates into bitmap pixels, e.g. the factor returned by
	 * Photo.getImage.
	 */
	public Path getPath(float scale)
	{
		Path path = new Path();
		List<PointF> points = getOutline();
		for (int i = 0; i < points.size(); i++)
		{
			if (i == 0)
			{
				path.moveTo(points.get(i).x * scale, points.get(i).y * scale);
			}
			else
			{
				path.lineTo(points.get(i).x * scale, points.get(i).y * scale);
			}
		}
		path.close();
		return path;
	}

	/**
	 * Even-odd ray casting over the outline.
	 */
	public boolean contains(float x, float y)
	{
		boolean inside = false;
		List<PointF> points = getOutline();
		// j trails i and starts at the last point, so the closing edge from last to first is
		// tested first.
		for (int i = 0, j = points.size() - 1; i < points.size(); j = i++)
		{
			PointF a = points.get(i);
			PointF b = points.get(j);
			// Only edges that straddle y pass the first test, which also rules out a zero b.y -
			// a.y; for the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), the edge at
			// x=10 flips inside to true and the edge at x=0 does not.
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)
			{
				inside = !inside;
			}
		}
		return inside;
	}

	public RectF getBounds()
	{
		List<PointF> points = getOutline();
		// An empty outline leaves these starting values.
		RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		for (PointF point : points)
		{
			bounds.union(point.x, point.y);
		}
		return bounds;
	}

	public List<String> getRecordings()
	{
		List<String> paths = new ArrayList<String>();
		if (recordings != null)
		{
			for (String recording : recordings)
			{
				paths.add(new File(folder, recording).getAbsolutePath());
			}
		}
		return paths;
	}

	public String getFilePathFirstRecording()
	{
		List<String> paths = getRecordings();
		// No recordings gives an empty string rather than null.
		return paths.isEmpty() ? "" : paths.get(0);
	}
}
