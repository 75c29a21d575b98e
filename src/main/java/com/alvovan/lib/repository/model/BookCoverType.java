package com.alvovan.lib.repository.model;

import android.graphics.Color;

/**
 * The colour of a game's cover, stored in the game as a number. Light, so that the drawer's dark text reads on it.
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
				return Color.rgb(0xEF, 0x9A, 0x9A);
			case GREEN:
				return Color.rgb(0xA5, 0xD6, 0xA7);
			case ORANGE:
				return Color.rgb(0xFF, 0xCC, 0x80);
			default:
				return Color.rgb(0x90, 0xCA, 0xF9);
		}
	}
}
