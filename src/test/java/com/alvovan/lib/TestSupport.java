package com.alvovan.lib;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.stubs.server.GameServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * One server stand-in for the test run, and a wait that runs the main looper meanwhile.
 */
public class TestSupport
{
	public static final GameServer SERVER = new GameServer(new File("src/main/assets/PreInstalledAlbums"));

	static
	{
		try
		{
			System.setProperty("alvovan.server.base", SERVER.start());
		}
		catch (java.io.IOException e)
		{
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

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
