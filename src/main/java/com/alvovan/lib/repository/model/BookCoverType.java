package com.alvovan.lib.repository.model;

import android.graphics.Color;

/**
 * The colour of a game's cover, stored in the game as a number.
 */
public class BookCoverType
{
	public enum Type
	{
		BLUE,
		RED,
		GREEN,
		ORANGE
	}

	public static Type typeWithInt(int value)
	{
		return value >= 0 && value < Type.values().length ? Type.values()[value] : Type.BLUE;
	}

	public static int colorForType(Type type)
	{
		switch (type)
		{
			case RED:
				return Color.rgb(0xB7, 0x1C, 0x1C);
			case GREEN:
				return Color.rgb(0x1B, 0x5E, 0x20);
			case ORANGE:
				return Color.rgb(0xE6, 0x51, 0x00);
			default:
				return Color.rgb(0x0D, 0x47, 0xA1);
		}
	}
}
