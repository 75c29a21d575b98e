package com.alvovan.lib.repository.model;

/**
 * The logged-in user: its id on the server and the token its calls carry.
 */
public class Account
{
	private String user_pk;
	private String token;

	public String getUser_pk()
	{
		return user_pk;
	}

	public String getToken()
	{
		return token;
	}
}
