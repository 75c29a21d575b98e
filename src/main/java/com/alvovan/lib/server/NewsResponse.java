package com.alvovan.lib.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's news list: {"data":[{"pub_date":"2026-12-01 10:00:00","urgent":false,"url":"..."}]}.
 */
public class NewsResponse
{
	public List<New> data;
	private transient Map<String, Date> parsedDates;

	/**
	 * Sets formattedDate from pub_date; a missing or unreadable date counts as now. Items of one block
	 * (the same pub_date) share one Date, which NewsCenter.updateNews compares by reference.
	 */
	public void parseData(New item)
	{
		if (parsedDates == null)
		{
			parsedDates = new HashMap<String, Date>();
		}
		try
		{
			if (!parsedDates.containsKey(item.pub_date))
			{
				parsedDates.put(item.pub_date, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(item.pub_date));
			}
			item.formattedDate = parsedDates.get(item.pub_date);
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
