/*
 * Keeps the installed games in items. The constructor restores them from a path-to-metaInfo map in
 * ComplexPreferences, and save() writes the whole map back after each add, delete or metaInfo
 * change. Each Game is observed and its events are relayed with the game as argument, while save()
 * notifies with none, so observers can tell a state change from a list change. Start flags and the
 * mobile-data choice live in a separate SharedPreferences file; preinstalled archives are tracked
 * in assets while they unpack.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.utils.Utils;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the list of installed games (path and metaInfo, across restarts) and the start flags. Observers
 * hear every change of the list and of each game's state.
 */
public class SettingsWrapper extends Observable implements Observer
{
	private static final String GAMES_KEY = "installed_games";
	private static final String FIRST_START_KEY = "first_start_done";
	private static final String VERSION_KEY = "version_code";
	private static final String PLAY_FOREVER_ON_MOBILE_KEY = "play_forever_on_mobile";
	/**
	 * The choice has three states: key absent (not asked), approved or refused; the read default 0
	 * matches neither.
	 */
	private static final int ON_MOBILE_APPROVED = 1;
	private static final int ON_MOBILE_NOT_APPROVED = 2;
	private static final String LIST_FILE = "albums.xml";

	private final Context context;
	private final SharedPreferences prefs;
	private final List<Game> items = new ArrayList<Game>();
	private final List<AssetsGameArchive> assets = new ArrayList<AssetsGameArchive>();

	public SettingsWrapper(Context ctx)
	{
		context = ctx.getApplicationContext();
		prefs = context.getSharedPreferences("settings_wrapper", Context.MODE_PRIVATE);
		// A LinkedHashMap keeps the saved order, so the list order survives restarts; the result
		// is null when nothing was saved yet.
		Map<String, GameMetaInfo> stored = ComplexPreferences.getInstance().getObject(GAMES_KEY,
				new TypeToken<LinkedHashMap<String, GameMetaInfo>>() {}.getType());
		// While the repository unpacks the samples again, it starts the games once they are unpacked.
		boolean unpacking = isFirstTimeStart() || isVersionChanged();
		if (stored != null)
		{
			for (Map.Entry<String, GameMetaInfo> entry : stored.entrySet())
			{
				Game game = new Game(entry.getKey(), entry.getValue());
				// The observer is attached before loading starts, so no state change is missed.
				game.addObserver(this);
				items.add(game);
				// Loading reports back on the main thread, once the repository observes this.
				if (!unpacking)
				{
					game.prepareAsync(false);
				}
			}
		}
	}

	public static File getGamesFolder(Context context)
	{
		return new File(context.getFilesDir(), "games");
	}

	public boolean isFirstTimeStart()
	{
		return !prefs.getBoolean(FIRST_START_KEY, false);
	}

	public boolean isVersionChanged()
	{
		// With nothing stored the default -1 never matches, so a fresh install counts as changed.
		return prefs.getInt(VERSION_KEY, -1) != getVersionCode();
	}

	public void saveFlags()
	{
		prefs.edit().putBoolean(FIRST_START_KEY, true).putInt(VERSION_KEY, getVersionCode()).commit();
	}

	private int getVersionCode()
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}

	/**
	 * Reads the list of preinstalled archives and starts unpacking each. Null when there is no list.
	 */
	public List<AssetsGameArchive> loadPreInstalledAlbumsXml(Context ctx)
	{
		List<AssetsGameArchive> list = new ArrayList<AssetsGameArchive>();
		try
		{
			InputStream in = ctx.getAssets().open(Repository.SRC_FOLDER + "/" + LIST_FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			while (parser.next() != XmlPullParser.END_DOCUMENT)
			{
				// Each album start tag becomes one archive whose file attribute is resolved under
				// Repository.SRC_FOLDER; other tags are skipped.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("album"))
				{
					GameMetaInfo metaInfo = new GameMetaInfo();
					metaInfo.storePk = parser.getAttributeValue(null, "storePk");
					metaInfo.albumId = parser.getAttributeValue(null, "albumId");
					metaInfo.authorId = parser.getAttributeValue(null, "authorId");
					metaInfo.productId = parser.getAttributeValue(null, "productId");
					// A missing editable attribute parses as false.
					metaInfo.editable = Boolean.parseBoolean(parser.getAttributeValue(null, "editable"));
					list.add(new AssetsGameArchive(ctx, this, Repository.SRC_FOLDER + "/" + parser.getAttributeValue(null, "file"), metaInfo));
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			Log.e("SettingsWrapper", "no preinstalled list: " + e);
			// Any read or parse error drops the whole list: nothing joins assets and nothing
			// unpacks.
			return null;
		}
		// Archives join assets before unpacking starts, so hasLoadingAssets already counts them.
		assets.addAll(list);
		for (AssetsGameArchive archive : list)
		{
			archive.unpack();
		}
		return list;
	}

	public boolean hasLoadingAssets()
	{
		for (AssetsGameArchive archive : assets)
		{
			// Failed archives count as finished, like loaded ones.
			if (archive.getCurrentState() == StateObservable.State.NOT_LOADED
					|| archive.getCurrentState() == StateObservable.State.LOADING)
			{
				return true;
			}
		}
		return false;
	}

	public List<Game> getItems()
	{
		// The live list, not a copy; changes made through it are neither saved nor announced.
		return items;
	}

	/**
	 * The games the launcher may list: not those that play-forever fetched and the user never chose.
	 */
	public List<Game> getAllowedItems()
	{
		List<Game> allowed = new ArrayList<Game>();
		for (Game game : items)
		{
			if (PlayForeverManager.isGameAllowed(game))
			{
				allowed.add(game);
			}
		}
		return allowed;
	}

	/**
	 * False when the folder holds no game. A known path is loaded again, a new one joins the list.
	 */
	public boolean createOrUpdateGame(String path)
	{
		// Only a folder from which an Album can be read counts as a game.
		if (Album.read(new File(path)) == null)
		{
			return false;
		}
		for (Game game : items)
		{
			if (game.path.equals(path))
			{
				// A known path is prepared again in place with prepareAsync(true); nothing is
				// saved, since path and metaInfo are unchanged.
				game.prepareAsync(true);
				return true;
			}
		}
		addGame(path, new GameMetaInfo());
		return true;
	}

	/**
	 * A folder already in the list keeps its one entry.
	 */
	public Game addGame(String path, GameMetaInfo metaInfo)
	{
		for (Game known : items)
		{
			// The existing entry wins and the given metaInfo is dropped, so one path always maps
			// to one Game.
			if (known.path.equals(path))
			{
				return known;
			}
		}
		Game game = new Game(path, metaInfo);
		game.addObserver(this);
		items.add(game);
		save();
		return game;
	}

	public void updateGame(Game game)
	{
		// Writes every game's metaInfo, so edits made in place on a Game's metaInfo reach storage.
		save();
	}

	/**
	 * The game joins the list at once and downloads in the background.
	 */
	public void addDownload(GameMetaInfo metaInfo)
	{
		// The folder name is the hex of the hashCode of storePk joined with productId, so the same
		// pair maps to the same folder. addGame then returns the existing Game, which is prepared
		// again, instead of adding a second one.
		String name = "download_" + Integer.toHexString((metaInfo.storePk + metaInfo.productId).hashCode());
		File folder = new File(getGamesFolder(context), name);
		Game game = addGame(folder.getAbsolutePath(), metaInfo);
		game.prepareAsync(false);
	}

	public void deleteGame(Game game)
	{
		items.remove(game);
		// Detached before its files are deleted, so later events from the removed game are not
		// relayed.
		game.deleteObserver(this);
		Utils.deleteRecursively(new File(game.path));
		save();
	}

	public boolean isInstalling()
	{
		for (Game game : items)
		{
			if (game.isLoading())
			{
				return true;
			}
		}
		return false;
	}

	public void gameIsUploaded(Game game, String storeId)
	{
		// The store's id replaces storePk and is persisted at once, which also notifies observers.
		game.metaInfo.storePk = storeId;
		save();
	}

	private void save()
	{
		// Rebuilt from items in list order; addGame keeps paths unique, so no entry overwrites
		// another.
		LinkedHashMap<String, GameMetaInfo> stored = new LinkedHashMap<String, GameMetaInfo>();
		for (Game game : items)
		{
			stored.put(game.path, game.metaInfo);
		}
		ComplexPreferences.getInstance().putObject(GAMES_KEY, stored);
		ComplexPreferences.getInstance().commit();
		setChanged();
		notifyObservers();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		setChanged();
		// The changed game is passed on, unlike save(), which passes none.
		notifyObservers(observable);
	}

	/* Whether related games may download over mobile data */
	public boolean isPlayForeverOnMobileChoosed()
	{
		// True once either answer is stored, until clearPlayForeverOnMobileFlag removes it.
		return prefs.contains(PLAY_FOREVER_ON_MOBILE_KEY);
	}

	public boolean isPlayForeverOnMobileApproved()
	{
		return prefs.getInt(PLAY_FOREVER_ON_MOBILE_KEY, 0) == ON_MOBILE_APPROVED;
	}

	public boolean isPlayForeverOnMobileNotApproved()
	{
		return prefs.getInt(PLAY_FOREVER_ON_MOBILE_KEY, 0) == ON_MOBILE_NOT_APPROVED;
	}

	public void playForeverOnMobileApproved()
	{
		prefs.edit().putInt(PLAY_FOREVER_ON_MOBILE_KEY, ON_MOBILE_APPROVED).commit();
	}

	public void playForeverOnMobileNotApproved()
	{
		prefs.edit().putInt(PLAY_FOREVER_ON_MOBILE_KEY, ON_MOBILE_NOT_APPROVED).commit();
	}

	public void clearPlayForeverOnMobileFlag()
	{
		prefs.edit().remove(PLAY_FOREVER_ON_MOBILE_KEY).commit();
	}
}
