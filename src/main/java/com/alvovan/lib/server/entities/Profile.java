package com.alvovan.lib.server.entities;

import java.util.List;

/**
 * The logged-in user's profile: the storePks of the albums the user likes.
 */
public class Profile
{
	private List<String> likedAlbums;

	public boolean isAlbumLiked(String storePk)
	{
		return storePk != null && likedAlbums != null && likedAlbums.contains(storePk);
	}
}
