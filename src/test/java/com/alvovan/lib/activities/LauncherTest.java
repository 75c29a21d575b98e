/*
 * Robolectric tests of the launcher activity: the list of games, the intents it starts for a
 * tapped game or for a path handed back as a result, and the play-forever checkbox while a
 * download keeps failing.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void listsTheGamesOpensTheTappedOneAndTheOneHandedBack() throws Exception
	{
		final BaseMainActivity launcher = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		final ListView list = (ListView) launcher.findViewById(R.id.games_list);
		// Waits until the library is loaded and the list holds two rows, so that position 1
		// exists.
		TestSupport.waitFor(() -> Repository.getInstance().getCurrentState() == StateObservable.State.LOADED && list.getCount() == 2);
		// Position and id 1 select the second row, whose path the started intent must carry.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GamePlayActivity.class.getName(), started.getComponent().getClassName());
		String second = Repository.getInstance().getAllowedItems().get(1).getPath();
		assertEquals(second, started.getStringExtra(PlayGameActivity.GAME_PATH));

		String first = Repository.getInstance().getAllowedItems().get(0).getPath();
		// A result carrying a game path makes the launcher start the player again with that path,
		// which the next started intent shows.
		shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(PlayGameActivity.GAME_PATH, first));
		assertEquals(first, shadowOf(launcher).getNextStartedActivity().getStringExtra(PlayGameActivity.GAME_PATH));
	}

	@Test
	public void aFailingDownloadHidesNoGameAndTheBoxSetsPlayForeverBothWays() throws Exception
	{
		BaseMainActivity launcher = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.games_list);
		CheckBox box = (CheckBox) launcher.findViewById(R.id.play_forever_box);
		TestSupport.waitForLibrary();
		// The stand-in has no such file, so the download fails and is tried again.
		Repository.getInstance().addTestDownload();
		// Even with the failing download, the list keeps both games and the repository stays in
		// LOADING, as the next line checks.
		TestSupport.waitFor(() -> list.getCount() == 2);
		assertEquals(StateObservable.State.LOADING, Repository.getInstance().getCurrentState());
		box.setChecked(true);
		// With the box checked, the tap both opens the game during loading and turns play-forever
		// on; after unchecking, the next tap turns it off.
		list.performItemClick(null, 0, 0);
		assertNotNull("opens while loading", shadowOf(launcher).getNextStartedActivity());
		assertTrue(PlayForeverManager.isPlayForeverModeEnabled());
		box.setChecked(false);
		list.performItemClick(null, 0, 0);
		assertFalse(PlayForeverManager.isPlayForeverModeEnabled());
	}
}
