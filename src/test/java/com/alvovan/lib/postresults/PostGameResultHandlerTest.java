/*
 * Checks that a game result whose post fails is kept in ComplexPreferences under "results_list".
 * The next postResults call sends it, and a successful post removes it from storage.
 */
package com.alvovan.lib.postresults;

import com.alvovan.lib.TestSupport;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler.ResultEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostGameResultHandlerTest
{
	@After
	public void tearDown()
	{
		// Resets the test server so that a failure set here does not leak into other tests.
		TestSupport.SERVER.setFailing(false);
	}

	private static boolean posted(String report)
	{
		// Searches every result the test server received for one with this report.
		for (Map<String, String> result : TestSupport.SERVER.getPostedResults())
		{
			if (report.equals(result.get("report")))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean stored(String report)
	{
		// Reads the stored list as a plain object and searches its string form, which is enough to
		// tell whether the report is still stored.
		Object list = ComplexPreferences.getInstance().getObject("results_list", Object.class);
		return list != null && list.toString().contains(report);
	}

	@Test
	public void aFailedPostIsKeptAndSentWithTheNext() throws Exception
	{
		// The nano time makes the report unique, so results from earlier runs or other tests
		// cannot match it.
		final String report = "Q0:1.5-" + System.nanoTime();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("report", report);
		TestSupport.SERVER.setFailing(true);
		PostGameResultHandler.putResult(new ResultEntity("https://www.store-host.example/store/api/results/", data));
		PostGameResultHandler.postResults();
		// Posting runs in the background; half a second gives the failed attempt time to store the
		// result.
		Thread.sleep(500);
		assertTrue("kept for the next post and a restart", stored(report));

		TestSupport.SERVER.setFailing(false);
		PostGameResultHandler.postResults();
		// After a successful post the report reaches the server and leaves storage.
		TestSupport.waitFor(() -> posted(report) && !stored(report));
		// A response whose result is "error" is not taken as a success.
		assertFalse(PostGameResultHandler.isSuccessResponse("{\"result\":\"error\"}"));
	}
}
