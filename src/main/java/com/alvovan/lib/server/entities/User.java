package com.alvovan.lib.server.entities;

/**
 * A user as the server describes one, e.g. the author of a game.
 */
public class User
{
	private String firstName;
	private String lastName;
	private String picture;
	private String userPk;

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getPicture()
	{
		return picture;
	}

	public String getUserPk()
	{
		return userPk;
	}
}
