/*
 * Checks how NewsCenter orders and removes news fetched from the test server, and that a failed
 * update changes nothing.
 */
package com.alvovan.lib.repository;

import com.alvovan.lib.TestSupport;
import com.alvovan.lib.server.NewsResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsCenterTest
{
	@After
	public void tearDown()
	{
		TestSupport.SERVER.setFailing(false);
	}

	@Test
	public void urgentNewsComesFirstAndClosedNewsIsGone()
	{
		// Both items share a publication time and the urgent one is added second, so it comes out
		// first because of its urgency alone.
		TestSupport.SERVER.addNews("{\"pub_date\":\"2026-12-01 10:00:00\",\"urgent\":false,\"url\":\"https://www.store-host.example/news/1\"}");
		TestSupport.SERVER.addNews("{\"pub_date\":\"2026-12-01 10:00:00\",\"urgent\":true,\"url\":\"https://www.store-host.example/news/2\"}");
		NewsCenter center = NewsCenter.getInstance();
		center.updateNews();
		NewsResponse.New first = center.getNextNew();
		assertTrue(first.urgent);
		// A removed item is not handed out again, and once both are removed getNextNew returns
		// null.
		center.removeNew(first);
		NewsResponse.New second = center.getNextNew();
		assertEquals("https://www.store-host.example/news/1", second.url);
		center.removeNew(second);
		assertNull(center.getNextNew());

		// A failing server leaves the stored news as they were.
		TestSupport.SERVER.addNews("{\"pub_date\":\"2026-12-02 10:00:00\",\"urgent\":false,\"url\":\"https://www.store-host.example/news/3\"}");
		TestSupport.SERVER.setFailing(true);
		// The third item is on the server, but with the server failing it is never fetched, so
		// there is still nothing to show.
		center.updateNews();
		assertNull(center.getNextNew());
	}
}
