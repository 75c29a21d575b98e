/*
 * Callback pair for the user logging in and out.
 */
package com.alvovan.lib.listeners;

public interface LoginStatusListener
{
	void onLogin();

	void onLogout();
}
