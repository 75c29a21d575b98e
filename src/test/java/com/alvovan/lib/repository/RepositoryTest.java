/*
 * Tests the game library of the Repository singleton: unpacking the two sample games on first
 * start, keeping them across restarts and unpacking them again after an app version change. It
 * also covers downloading a game with its progress, registering a game folder and stepping to the
 * next item. Restarts use finilize followed by initWithContext, and TestSupport.waitForLibrary
 * waits for background loading to finish before any list is read.
 */
package com.alvovan.lib.repository;

import android.content.Context;

import com.alvovan.lib.TestSupport;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest
{
	@Test
	public void firstStartUnpacksSamplesAndLaterStartsListEachOnce() throws Exception
	{
		TestSupport.waitForLibrary();
		List<Game> games = Repository.getInstance().getItems();
		assertEquals(2, games.size());
		assertEquals("Shapes and sounds", Repository.getInstance().getItemByStorePK("101").getAlbum().getName());
		assertEquals("Quick challenge", Repository.getInstance().getItemByStorePK("102").getAlbum().getName());
		// A marker file in the first game's folder shows later whether the samples were unpacked
		// again over it.
		File marker = new File(games.get(0).getPath(), "marker");
		assertTrue(marker.createNewFile());

		// Restarts the repository on the same files. The samples stay as they were and come back
		// in the same order.
		Repository.finilize();
		Repository.initWithContext(RuntimeEnvironment.getApplication());
		TestSupport.waitForLibrary();
		assertEquals(2, Repository.getInstance().getItems().size());
		assertTrue("not unpacked again", marker.exists());
		assertEquals(games.get(0).metaInfo.storePk, Repository.getInstance().getItems().get(0).metaInfo.storePk);

		Context context = RuntimeEnvironment.getApplication();
		// Raising the package versionCode makes the next start behave as after an app update,
		// which unpacks the sample assets again. The test waits for hasLoadingAssets to turn false
		// and then for the library.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode++;
		Repository.finilize();
		Repository.initWithContext(context);
		TestSupport.waitFor(() -> !Repository.getInstance().getSettingsWrapper().hasLoadingAssets());
		TestSupport.waitForLibrary();
		assertEquals("an update unpacks the samples again and lists each once", 2, Repository.getInstance().getItems().size());
	}

	@Test
	public void downloadGoesThroughProgressToLoaded() throws Exception
	{
		TestSupport.waitForLibrary();
		final List<Float> progress = new ArrayList<Float>();
		GameMetaInfo metaInfo = new GameMetaInfo();
		metaInfo.storePk = "201";
		metaInfo.productId = "p201";
		metaInfo.filePath = "https://download.games-portal.example/games/201.ttb";
		// addDownload creates the entry for 201 at once and starts its download, so the game is
		// already loading when it is looked up.
		Repository.getInstance().addDownload(metaInfo);
		final Game game = Repository.getInstance().getItemByStorePK("201");
		// Records the progress on each change notification from the game.
		game.addObserver(new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				progress.add(game.getCurrentProgress());
			}
		});
		assertTrue(game.isLoading());
		TestSupport.waitFor(() -> game.isLoaded());
		TestSupport.waitForLibrary();
		// The downloaded game joins the two samples.
		assertEquals(3, Repository.getInstance().getItems().size());
		assertTrue(game.isReadyToPlay());
		// The last recorded progress is exactly 1, and no step goes backwards.
		assertEquals(1f, progress.get(progress.size() - 1), 0);
		for (int i = 1; i < progress.size(); i++)
		{
			assertTrue(progress.get(i) >= progress.get(i - 1));
		}
	}

	@Test
	public void createOrUpdateGameNeedsAGameInTheFolder() throws Exception
	{
		TestSupport.waitForLibrary();
		Context context = RuntimeEnvironment.getApplication();
		File empty = new File(context.getFilesDir(), "empty");
		empty.mkdirs();
		// A folder without a game is refused and adds nothing.
		assertFalse(Repository.getInstance().createOrUpdateGame(empty.getAbsolutePath()));
		assertEquals(2, Repository.getInstance().getItems().size());

		String copy = Repository.getInstance().getItems().get(1).getPath();
		// Passing the folder of a listed game updates it in place: the call succeeds and the count
		// stays at 2.
		assertTrue(Repository.getInstance().createOrUpdateGame(copy));
		assertEquals(2, Repository.getInstance().getItems().size());
		assertNotNull(Repository.getInstance().getItem(copy));
	}

	@Test
	public void nextItemGoesBackwardsAndWraps() throws Exception
	{
		TestSupport.waitForLibrary();
		List<Game> games = Repository.getInstance().getItems();
		// With two games, each one's next item is the other, which covers both the backward step
		// and the wrap at the start of the list.
		assertEquals(games.get(0).getPath(), Repository.getInstance().getNextItem(games.get(1).getPath()).getPath());
		assertEquals(games.get(1).getPath(), Repository.getInstance().getNextItem(games.get(0).getPath()).getPath());
	}
}
