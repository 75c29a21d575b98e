/*
 * Counts taps and correct taps on one shape during a play; both counters start at zero and only
 * grow.
 */
package com.alvovan.lib.repository.model;

/**
 * Taps on one shape during a play.
 */
public class ShapeState
{
	private final Shape shape;
	private int tapsCount;
	private int correctTapsCount;

	public ShapeState(Shape shape)
	{
		this.shape = shape;
	}

	public Shape getShape()
	{
		return shape;
	}

	public void incrementTapsCount()
	{
		tapsCount++;
	}

	public void incrementCorrectTapsCount()
	{
		correctTapsCount++;
	}
}
