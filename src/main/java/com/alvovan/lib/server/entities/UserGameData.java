package com.alvovan.lib.server.entities;

/**
 * What the logged-in user has to do with a game.
 */
public class UserGameData
{
	private boolean isAuthorFollowed;

	public boolean isAuthorFollowed()
	{
		return isAuthorFollowed;
	}
}
