package com.alvovan.lib.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The server's news list: {"data":[{"pub_date":"2026-12-01 10:00:00","urgent":false,"url":"..."}]}.
 */
public class NewsResponse
{
	public List<New> data;

	/**
	 * Sets formattedDate from pub_date; a missing or unreadable date counts as now.
	 */
	public void parseData(New item)
	{
		try
		{
			item.formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(item.pub_date);
		}
		catch (Exception e)
		{
			item.formattedDate = new Date();
		}
	}

	public static class New
	{
		public Date formattedDate;
		public String pub_date;
		public boolean urgent;
		public String url;
	}
}
