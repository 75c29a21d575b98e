/*
 * Fetches news items from a store server, merges the newest ones into a list kept through
 * ComplexPreferences, and hands items to observers. initWithContext must run first.
 * loadNewsIfNeeded then starts a background LongOperation that runs updateNews, which fetches
 * through getNewsJSON, merges and saves; back on the main thread it notifies observers with
 * getNextNew. addNotification appends an urgent item and notifies at once, and removeNew deletes
 * an item from memory and storage. A stored last-launch time and an in-memory one-hour limit
 * decide when the server is asked.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.Gson;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.NewsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * This singleton class is reaponsible for getting news and notification from
 * the server. Shared instance is created in initWithContext(Content) method
 * and can be get by method getInstance()
 * 
 */
public class NewsCenter extends Observable {

	/**
	 * Replaced by each initWithContext call; until the first one, getInstance returns null and the
	 * static observer helpers do nothing.
	 */
	private static NewsCenter sharedNewsCenter = null;
	private static final String DATA_SET = "DATA_SET_KEY";
	private static final String LAST_NEWS_DATE_KEY = "FIRST_LAUNCH_DATE_KEY";
	private static final String LAST_NEWS_LAUNCH = "LAST_NEWS_LAUNCH";
	private static final String LIST_NEWS_KEY = "LIST_NEWS_KEY";
	/**
	 * Seconds since the epoch when the last load started; 0 lets the first eligible call through.
	 */
	private Long lastCheck = 0L;
	/**
	 * Non-null while a load runs, which stops a second one from starting; onPostExecute sets it
	 * back to null.
	 */
	private LongOperation longOperation;
	SharedPreferences mPrefs;
	private NewsResponse news;

	private NewsCenter(Context context) {
		// news is still null while the constructor runs, so it starts as an empty list; the stored
		// list is read only later, by updateNews.
		if (news == null) {
			news = new NewsResponse();
		}
		if (news.data == null) {
			news.data = new ArrayList<NewsResponse.New>();
		}
		// These plain SharedPreferences, named after the package, hold only the last-launch time;
		// the news list and dates go through ComplexPreferences.
		mPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns shared instance. Null if was not initialized
	 * 
	 * @return NewsCenter instance.
	 */
	public static NewsCenter getInstance() {
		return sharedNewsCenter;
	}

	public static void initWithContext(Context context) {
		sharedNewsCenter = new NewsCenter(context);
	}

	public static boolean exists() {
		return sharedNewsCenter != null;
	}

	public synchronized NewsResponse.New getNextNew() {
		if (news == null || news.data == null) {
			Log.i("NewsCenter","getNextNew news is null");
			return null;
		}
		// An urgent item in the queue lets this method return an item even when the launch check
		// fails.
		boolean sendUrgent = isNotificationInQueue();
		NewsResponse.New res = null;
		// isMoreThanDayFromLastLaunch stores the current time whenever it returns true, and it is
		// called again on the next check.
		if (isMoreThanDayFromLastLaunch()) {
			Log.i("NewsCenter","getNextNew more 24h");
		} else {
			Log.i("NewsCenter","getNextNew less 24h");
		}
		if (isMoreThanDayFromLastLaunch() || sendUrgent) {
			Date minDate = new Date();
			for (NewsResponse.New n : news.data) {
				if (minDate.after(n.formattedDate)) {
					if (sendUrgent) {
						if (n.urgent) {
							minDate = n.formattedDate;
						}
					} else {
						minDate = n.formattedDate;
					}
				}
			}
			// The result is the first item in list order, or the first urgent one when any is
			// queued; it is null for an empty list or when neither condition holds.
			for (NewsResponse.New n : news.data) {
				if (sendUrgent && !n.urgent) {
					continue;
				}
				res = n;
				break;
			}
		}
		return res;
	}

	public void removeNew(NewsResponse.New item) {
		if (item == null || news == null || news.data == null) {
			Log.e("NewsCenter","removeNew item or existing news is null");
			return;
		}
		if (item.urgent) {
			Log.e("NewsCenter","removeNew removing notification :"+item.pub_date);
		} else {
			Log.e("NewsCenter","removeNew removing new :"+item.pub_date);
		}
		// Removal goes by NewsResponse.New equality, and the whole list is then written back.
		news.data.remove(item);
		putStoredNews(news);
	}

	public void loadNewsIfNeeded() {
		if (longOperation == null && isMoreThanDayFromLastLaunch()) {
			Long tsLong = System.currentTimeMillis() / 1000;
			// Example: with lastCheck 1000000, a call at 1003000 s is skipped and one at 1003601 s
			// starts a load and stores 1003601.
			if (tsLong - 1 * 60 * 60 > lastCheck) { // 1 hour check limit
				lastCheck = tsLong;
				longOperation = new LongOperation();
				longOperation.execute("");
			}
		}
	}

	/**
	 * The item is urgent, dated now and has no pub_date. Observers get it synchronously. It is
	 * written to storage, so a news load that reads the stored list keeps it.
	 */
	public void addNotification(String url) {
		if (news == null || news.data == null) {
			Log.i("NewsCenter","addNotification:NewsCenter system not loaded (news is null)");
			return;
		}
		NewsResponse.New newobject = new NewsResponse.New();
		newobject.formattedDate = new Date();
		newobject.pub_date = null;
		newobject.urgent = true;
		newobject.url = url;
		news.data.add(newobject);
		putStoredNews(news);
		setChanged();
		notifyObservers(newobject);
		Log.i("NewsCenter","NewsCenter addNotification");
	}

	public NewsResponse getNewsJSON() throws IOException {
		String URL = ConnectionManager
				.addNecesaryParamsToURL("https://www.store-host.example/store/api/news/");
		HttpClient httpclient = ConnectionManager.getNewHttpClient();
		HttpGet htget = null;
		try {
			htget = new HttpGet(new URI(URL));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		HttpResponse response = httpclient.execute(htget);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			String responseString = out.toString();
			NewsResponse rsp = null;
			try {
				Gson g = new Gson();
				rsp = g.fromJson(responseString, NewsResponse.class);
				// Each parsed item is passed to rsp.parseData; any exception here leaves rsp null,
				// and that null is returned.
				for (NewsResponse.New n : rsp.data) {
					rsp.parseData(n);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rsp;
		} else {
			Log.e("NewsCenter","NewsCenter getNewsJSON HttpStatus bad: "+statusLine.getStatusCode());
			// Closes the connection.
			response.getEntity().getContent().close();
			// A status other than 200 closes the body stream and throws, and updateNews catches
			// that and stops.
			throw new IOException(statusLine.getReasonPhrase());
		}
	}

	public void updateNews() {
		Log.i("NewsCenter","NewsCenter update news IN");
		Date lastURLDate = getLastNewsDate();
		// The in-memory list is replaced by the stored one, so the merge starts from what was last
		// saved.
		news = getStoredNews();
		if (news == null) {
			news = new NewsResponse();
		}
		if (news.data == null) {
			news.data = new ArrayList<NewsResponse.New>();
		}
		Log.i("NewsCenter","NewsCenter Initial (load db) news block have "+news.data.size()+ " items");
		NewsResponse jsonNews;
		try {
			jsonNews = getNewsJSON();
			Log.i("NewsCenter","NewsCenter Loaded " + jsonNews.data.size()
					+ " news froms JSON string");
			if (jsonNews == null) {
				return;
			}
		} catch (Exception e) {
			// A failed fetch ends the update with nothing new saved and the stored date unchanged.
			return;
		}
		Date lastJSONDate = null;
		// Finds the newest formattedDate in the response; for an empty response it stays null, so
		// nothing is added and no date is stored.
		for (NewsResponse.New everyNew : jsonNews.data) {
			if (lastJSONDate == null) {
				lastJSONDate = everyNew.formattedDate;
			} else {
				if (lastJSONDate.before(everyNew.formattedDate)) {
					lastJSONDate = everyNew.formattedDate;
				}
			}
		}
		for (NewsResponse.New everyNew : jsonNews.data) {
			// Every entry dated like the newest is taken. Example: stored date T1 and newest server
			// date T2 later than T1: T2 items are appended and T2 becomes the stored date.
			if (lastJSONDate.equals(everyNew.formattedDate)) {
				// need to add to db (last block) to the list
				NewsResponse.New cp = copyNew(everyNew);
				// Without a stored date every newest-dated item is added; otherwise only items
				// strictly after it, so fetching the same block again adds nothing.
				if (lastURLDate == null) {
					news.data.add(cp);
				} else if (lastURLDate.before(cp.formattedDate)) {
					// this block is newer then db block
					// need to add to list
					news.data.add(cp);
				}
			}
		}
		Log.i("NewsCenter","NewsCenter News block now have " + news.data.size()
				+ " items");
		// The stored date only moves forward; an older server date leaves it as it was.
		if (lastJSONDate != null) {
			if (lastURLDate == null) {
				lastURLDate = lastJSONDate;
			} else if (lastJSONDate.after(lastURLDate)) {
				lastURLDate = lastJSONDate;
			}
		}
		if (lastURLDate != null) {
			// saving the date of last block
			putLastNewsDate(lastURLDate);
		}
		//updating the data block
		if (news != null) {
			// The merged list, with any items added through addNotification, is saved back.
			putStoredNews(news);
		}
	}

	/**
	 * Compares the stored time of the last news launch with the current time
	 * and stores the current time when the check passes.
	 * 
	 * @return true - Server call is needed, otherwise false.
	 */
	public boolean isMoreThanDayFromLastLaunch() {
		long difference = 0;
		boolean moreThanDay = true;
		// No stored time, shown by the -1 default, means a first launch: the current time is
		// stored and true is returned.
		if (mPrefs.getLong(LAST_NEWS_LAUNCH, -1) < 0) {
			mPrefs.edit()
					.putLong(LAST_NEWS_LAUNCH, System.currentTimeMillis())
					.commit();
		} else {
			difference = System.currentTimeMillis()
					- mPrefs.getLong(LAST_NEWS_LAUNCH, -1);
			// When this check passes, the current time is stored, so the next call measures from
			// this moment.
			if (difference < TimeUnit.MILLISECONDS.toMinutes(2)) {
				moreThanDay = false;
			} else {
				mPrefs.edit()
						.putLong(LAST_NEWS_LAUNCH, System.currentTimeMillis())
						.commit();
			}
		}
		return moreThanDay;
	}

	private Date getLastNewsDate() {
		// The date is read only once putLastNewsDate has set the DATA_SET flag; before that the
		// result is null.
		return getDataSet() == null || !getDataSet() ? null
				: ComplexPreferences.getInstance().getObject(
						LAST_NEWS_DATE_KEY, Date.class);
	}

	private void putLastNewsDate(Date date) {
		ComplexPreferences.getInstance().putObject(LAST_NEWS_DATE_KEY, date);
		ComplexPreferences.getInstance().commit();
		setDataSet();
	}

	private Boolean getDataSet() {
		return ComplexPreferences.getInstance().getObject(
				DATA_SET, Boolean.class);
	}

	private void setDataSet() {
		ComplexPreferences.getInstance().putObject(DATA_SET, true);
		ComplexPreferences.getInstance().commit();
	}

	private NewsResponse getStoredNews() {
		return ComplexPreferences.getInstance()
				.getObject(LIST_NEWS_KEY, NewsResponse.class);
	}

	private void putStoredNews(NewsResponse response) {
		ComplexPreferences.getInstance().putObject(LIST_NEWS_KEY, response);
		ComplexPreferences.getInstance().commit();
	}

	/**
	 * Copies field by field, so the stored list holds its own objects and not the ones from the
	 * server response.
	 */
	private NewsResponse.New copyNew(NewsResponse.New source) {
		NewsResponse.New newobject = new NewsResponse.New();
		newobject.formattedDate = source.formattedDate;
		newobject.pub_date = source.pub_date;
		newobject.urgent = source.urgent;
		newobject.url = source.url;
		return newobject;
	}
	
	private boolean isNotificationInQueue() {
		if(news == null || news.data == null) {
			Log.i("NewsCenter","isNotificationInQueue: news system not loaded (news is null)");
			return false;
		}
		for(NewsResponse.New everyNew : news.data) {
			if(everyNew.urgent) {
				Log.i("NewsCenter","isNotificationInQueue: There notification in queue");
				return true;
			}
		}
		Log.i("NewsCenter","isNotificationInQueue: There no notification in queue");
		return false;
	}
	
	private class LongOperation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread, since updateNews does network and storage work.
			updateNews();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.i("NewsCenter","NewsCenter onPostExecute notifyObservers");
			setChanged();
			// Runs on the main thread once the update finishes; observers get getNextNew, which
			// may be null.
			notifyObservers(getNextNew());
			longOperation = null;
		}
	}
	
	public static void staticDeleteObserver(Observer o) {
		if(sharedNewsCenter != null) {
			sharedNewsCenter.deleteObserver(o);
		}
	}
	public static void staticAddObserver(Observer o) {
		if(sharedNewsCenter != null) {
			sharedNewsCenter.addObserver(o);
		}
	} 
}
