/*
 * Starts one local GameServer when the class loads, serving the preinstalled albums folder, and
 * publishes its base address in a system property. waitFor polls a condition for up to ten seconds
 * while draining the main looper. The other helpers build on waitFor to wait for the library, or
 * launch the player for a game path.
 */
package com.alvovan.lib;

import android.content.Intent;

import com.alvovan.lib.activities.GamePlayActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.stubs.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * One server stand-in for the test run, a wait that runs the main looper meanwhile, and the player.
 */
public class TestSupport
{
	public static final GameServer SERVER = new GameServer(new File("src/main/assets/PreInstalledAlbums"));

	static
	{
		try
		{
			// The address returned by start becomes the base; setting it in the static block means
			// it exists before serverBase can read it.
			System.setProperty("alvovan.server.base", SERVER.start());
		}
		catch (java.io.IOException e)
		{
			// An unchecked exception here fails class initialisation, so every test that uses this
			// class errors out.
			throw new IllegalStateException(e);
		}
	}

	public static String serverBase()
	{
		return System.getProperty("alvovan.server.base");
	}

	public static void waitForLibrary() throws Exception
	{
		waitFor(() -> Repository.getInstance().getCurrentState() == StateObservable.State.LOADED);
	}

	/**
	 * The path of a store game, once the library is loaded.
	 */
	public static String pathOf(String storePk) throws Exception
	{
		waitForLibrary();
		return Repository.getInstance().getItemByStorePK(storePk).getPath();
	}

	public static GamePlayActivity startPlayer(String path)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePlayActivity.class).putExtra(PlayGameActivity.GAME_PATH, path);
		return Robolectric.buildActivity(GamePlayActivity.class, intent).setup().get();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			// Idling runs work posted to the main thread, such as UI updates from background
			// loads; the short sleep gives other threads time to progress.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
