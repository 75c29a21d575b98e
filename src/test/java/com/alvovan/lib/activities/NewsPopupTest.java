/*
 * Checks how the launcher shows news from the server: an urgent item comes before a plain one,
 * each close moves to the next item, closed items do not return on a later launch, and the player
 * shows no news.
 */
package com.alvovan.lib.activities;

import android.webkit.WebView;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.repository.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsPopupTest
{
	private static String shownUrl(final NewsActivity activity) throws Exception
	{
		// The web view can appear after the activity's setup, so this waits for it before reading
		// the last URL loaded into it.
		TestSupport.waitFor(() -> activity.findViewById(R.id.news_web_view) != null);
		return shadowOf((WebView) activity.findViewById(R.id.news_web_view)).getLastLoadedUrl();
	}

	@Test
	public void launcherShowsUrgentNewsFirstAndClosedNewsIsGone() throws Exception
	{
		// Both items share the same publication time and differ only in urgent, so the order shown
		// depends on that flag alone.
		TestSupport.SERVER.addNews("{\"pub_date\":\"2026-12-10 10:00:00\",\"urgent\":false,\"url\":\"https://www.store-host.example/news/plain\"}");
		TestSupport.SERVER.addNews("{\"pub_date\":\"2026-12-10 10:00:00\",\"urgent\":true,\"url\":\"https://www.store-host.example/news/urgent\"}");
		BaseMainActivity launcher = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		assertTrue(shownUrl(launcher).endsWith("/news/urgent"));
		launcher.findViewById(R.id.news_close_button).performClick();
		assertTrue(shownUrl(launcher).endsWith("/news/plain"));
		launcher.findViewById(R.id.news_close_button).performClick();
		assertNull(launcher.findViewById(R.id.news_web_view));

		// A second launcher in the same run must show neither of the closed items.
		BaseMainActivity again = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		// The sleep and the idle let any background news load finish and post its result before
		// the check.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull("closed news do not come back", again.findViewById(R.id.news_web_view));

		TestSupport.waitForLibrary();
		// A newer urgent item is added after both are closed, so an empty player shows that the
		// player itself shows none, not that no news was left.
		TestSupport.SERVER.addNews("{\"pub_date\":\"2026-12-11 10:00:00\",\"urgent\":true,\"url\":\"https://www.store-host.example/news/later\"}");
		GamePlayActivity player = TestSupport.startPlayer(Repository.getInstance().getItems().get(0).getPath());
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull("the player shows no news", player.findViewById(R.id.news_web_view));
	}
}
