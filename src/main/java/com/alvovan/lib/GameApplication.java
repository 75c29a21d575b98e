/*
 * Runs once per process start and sets up the app's singletons in a fixed order: preferences
 * storage first, then the login, content, purchase and advert managers, then the game repository
 * and the news center.
 */
package com.alvovan.lib;

import android.app.Application;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.managers.AdvertsManager;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.InAppPurchaseManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.NewsCenter;
import com.alvovan.lib.repository.Repository;

/**
 * The app's start: storage first, then the managers, the game library and the news.
 */
public class GameApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ComplexPreferences.init(this);
		LoginManager.init(this);
		ContentManager.init(this);
		InAppPurchaseManager.init(this);
		// Takes no context and starts new ad counters on every process start.
		AdvertsManager.init();
		Repository.initWithContext(this);
		NewsCenter.initWithContext(this);
	}
}
