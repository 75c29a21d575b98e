/*
 * Runs the play-forever session from static state guarded by the class lock. downloadRelatedGames
 * fetches an album's related list on a worker thread and posts it to the main thread. There
 * addRelatedGames queues each store key and starts downloads for keys the Repository lacks.
 * getNextGame walks that queue, passing over played and skipped keys. Downloaded keys are hidden
 * from the launcher through a set persisted in ComplexPreferences until allowShowGamePublicly
 * releases them; init must run first, since it loads that set.
 */
package com.alvovan.lib.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.ConnectionManager;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Play forever: store games one after another. Related games download in the background and stay off
 * the launcher's list until the user likes, shares or edits one (allowShowGamePublicly).
 */
public class PlayForeverManager
{
	private static final String HIDDEN_GAMES_KEY = "play_forever_hidden_games";
	private static boolean enabled;
	/**
	 * Requests in flight: raised before the worker starts and lowered in its finally block, so a
	 * failed request cannot leave isGamesLoading true.
	 */
	private static int loadingRequests;
	private static final List<String> relatedGames = new ArrayList<String>();
	private static final Set<String> playedGames = new HashSet<String>();
	private static final Set<String> skippedGames = new HashSet<String>();
	/**
	 * Unlike the session sets, this one is kept by clear() and across restarts; init() reloads it
	 * and each change is written back.
	 */
	private static Set<String> hiddenGames = new HashSet<String>();

	public static class GameEntity
	{
		public final String mGameId;

		public GameEntity(String gameId)
		{
			mGameId = gameId;
		}
	}

	public interface IResponseHandler
	{
		void handleNewsUrl(String url);
	}

	/**
	 * At the app's start: a new session, and the stored list of games kept off the launcher.
	 */
	public static synchronized void init()
	{
		clear();
		Set<String> stored = ComplexPreferences.getInstance().getObject(HIDDEN_GAMES_KEY, new TypeToken<HashSet<String>>() {}.getType());
		// With nothing stored, as on the first run, the set starts empty and every game is
		// allowed.
		hiddenGames = stored != null ? stored : new HashSet<String>();
	}

	public static synchronized void enableForeverMode()
	{
		enabled = true;
	}

	public static synchronized boolean isPlayForeverModeEnabled()
	{
		return enabled;
	}

	public static synchronized void disableForeverMode()
	{
		enabled = false;
	}

	/**
	 * Asks the server for the album's related games and downloads those not installed yet.
	 */
	public static void downloadRelatedGames(final String albumId, final IResponseHandler handler)
	{
		synchronized (PlayForeverManager.class)
		{
			loadingRequests++;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject answer = new JSONObject(ConnectionManager.performGetTo("https://www.store-host.example/store/api/related/" + albumId + "/"));
					final JSONArray games = answer.getJSONArray("data");
					// The queue and Repository are touched on the main thread. The post returns at
					// once, so the news handler may run before the games are added.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							addRelatedGames(games);
						}
					});
					// Null when the key is absent or JSON null; the handler then runs on this
					// worker thread, not the main thread.
					String newsUrl = answer.isNull("news_url") ? null : answer.optString("news_url");
					if (newsUrl != null && handler != null)
					{
						handler.handleNewsUrl(newsUrl);
					}
				}
				catch (Exception e)
				{
					Log.e("PlayForeverManager", "related games: " + e);
				}
				finally
				{
					synchronized (PlayForeverManager.class)
					{
						loadingRequests--;
					}
				}
			}
		}).start();
	}

	private static synchronized void addRelatedGames(JSONArray games)
	{
		for (int i = 0; i < games.length(); i++)
		{
			JSONObject game = games.optJSONObject(i);
			String storePk = game.optString("storePk");
			// A key sent again keeps its first place in the queue.
			if (!relatedGames.contains(storePk))
			{
				relatedGames.add(storePk);
			}
			// Installed games are neither hidden nor downloaded again. A new key is hidden before
			// its download is added, so the launcher never lists it while it loads.
			if (Repository.getInstance().getItemByStorePK(storePk) == null)
			{
				GameMetaInfo metaInfo = new GameMetaInfo();
				metaInfo.storePk = storePk;
				metaInfo.albumId = game.optString("albumId");
				metaInfo.productId = game.optString("productId");
				metaInfo.authorId = game.optString("authorId");
				metaInfo.filePath = game.optString("filePath");
				hiddenGames.add(storePk);
				Repository.getInstance().addDownload(metaInfo);
			}
		}
		saveHiddenGames();
	}

	/**
	 * The first related game neither played nor skipped, or null.
	 */
	public static synchronized GameEntity getNextGame()
	{
		// Example: queue [a, b, c], played {a} and skipped {b} give c; played keys stay queued but
		// are passed over.
		for (String storePk : relatedGames)
		{
			if (!playedGames.contains(storePk) && !skippedGames.contains(storePk))
			{
				return new GameEntity(storePk);
			}
		}
		return null;
	}

	public static synchronized void addSkippedGame(Game game)
	{
		skippedGames.add(game.metaInfo.storePk);
	}

	/**
	 * A skipped game is marked and leaves the queue for good.
	 */
	public static synchronized void addAndRemoveSkippedGame(Game game)
	{
		skippedGames.add(game.metaInfo.storePk);
		relatedGames.remove(game.metaInfo.storePk);
	}

	public static synchronized void addPlayedGame(Game game)
	{
		playedGames.add(game.metaInfo.storePk);
	}

	public static synchronized void allowShowGamePublicly(String storePk)
	{
		if (hiddenGames.remove(storePk))
		{
			saveHiddenGames();
		}
	}

	public static synchronized boolean isGameAllowed(Game game)
	{
		// A game without metaInfo is always allowed.
		return game.metaInfo == null || !hiddenGames.contains(game.metaInfo.storePk);
	}

	/**
	 * Takes no lock itself; every caller is synchronized.
	 */
	private static void saveHiddenGames()
	{
		ComplexPreferences.getInstance().putObject(HIDDEN_GAMES_KEY, hiddenGames);
		ComplexPreferences.getInstance().commit();
	}

	public static synchronized void clear()
	{
		// Ends the session only: hiddenGames and loadingRequests are kept.
		enabled = false;
		relatedGames.clear();
		playedGames.clear();
		skippedGames.clear();
	}

	/**
	 * True while the related list is asked for or a related game downloads.
	 */
	public static synchronized boolean isGamesLoading()
	{
		if (loadingRequests > 0)
		{
			return true;
		}
		// Besides open requests, any queued game the Repository holds that is still loading
		// counts.
		for (String storePk : relatedGames)
		{
			Game game = Repository.getInstance().getItemByStorePK(storePk);
			if (game != null && game.isLoading())
			{
				return true;
			}
		}
		return false;
	}
}
