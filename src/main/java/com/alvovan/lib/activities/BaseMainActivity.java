/*
 * Shows the repository's games as a tappable list and starts the player for the chosen one. While
 * resumed, the screen observes the Repository, and each change notification rebuilds the list from
 * scratch on the UI thread, so mGames and the adapter's names always line up by position. Before
 * launching, the checkbox sets or clears play-forever mode. A player result that carries a game
 * path starts the player again with that path.
 */
package com.alvovan.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The launcher: lists the Repository's loaded games, also while others load, and opens the tapped one
 * in the player.
 * A finished player may hand back the path of the game to open next.
 */
public class BaseMainActivity extends NewsActivity
{
	/**
	 * Request code that lets onActivityResult recognise the result of a player started by
	 * startPlayer.
	 */
	private static final int PLAY_GAME_REQUEST = 1;
	private ViewGroup mRootView;
	private ListView mGamesList;
	private TextView mStatusText;
	private CheckBox mPlayForeverBox;
	/**
	 * Games shown, in row order; the click handler indexes it by position, so it must be refilled
	 * together with the adapter.
	 */
	private final List<Game> mGames = new ArrayList<Game>();

	private final Observer mRepositoryObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			// The rebuild touches views, so it is posted to the UI thread whatever thread the
			// notification came on.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showGames();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		mRootView = (ViewGroup) findViewById(R.id.main_root);
		mGamesList = (ListView) findViewById(R.id.games_list);
		mStatusText = (TextView) findViewById(R.id.status_text);
		mPlayForeverBox = (CheckBox) findViewById(R.id.play_forever_box);
		mGamesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openGame(mGames.get(position).getPath());
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Added on resume and removed on pause, so only the screen in front rebuilds; showGames
		// runs at once to catch changes made while paused.
		Repository.getInstance().addObserver(mRepositoryObserver);
		showGames();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Repository.deleteObserverStatic(mRepositoryObserver);
	}

	private void showGames()
	{
		Repository repository = Repository.getInstance();
		List<String> names = new ArrayList<String>();
		mGames.clear();
		StateObservable.State state = repository.getCurrentState();
		if (state == StateObservable.State.LOADED || state == StateObservable.State.LOADING)
		{
			for (Game game : repository.getAllowedItems())
			{
				// Only games already loaded are listed, even during LOADING, so the list grows as
				// games finish; a game without an album is shown by its path.
				if (game.isLoaded())
				{
					mGames.add(game);
					names.add(game.getAlbum() != null ? game.getAlbum().getName() : game.getPath());
				}
			}
			// LOADED shows the count of listed games, and LOADING shows the loading text.
			mStatusText.setText(state == StateObservable.State.LOADED
					? getString(R.string.games_count, mGames.size()) : getString(R.string.loading_games));
		}
		else if (state == StateObservable.State.LoadingFAILED)
		{
			mStatusText.setText(getString(R.string.loading_failed, repository.getCurrentErrorType()));
		}
		else
		{
			// Every other state also shows the loading text, with an empty list.
			mStatusText.setText(R.string.loading_games);
		}
		mGamesList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	protected void openGame(String gamePath)
	{
		// The mode is set before the player starts, so the player reads the checkbox's current
		// value.
		if (mPlayForeverBox.isChecked())
		{
			PlayForeverManager.enableForeverMode();
		}
		else
		{
			PlayForeverManager.disableForeverMode();
		}
		startPlayer(gamePath);
	}

	private void startPlayer(String gamePath)
	{
		Intent intent = new Intent(this, GamePlayActivity.class);
		intent.putExtra(PlayGameActivity.GAME_PATH, gamePath);
		startActivityForResult(intent, PLAY_GAME_REQUEST);
	}

	/**
	 * The player hands back the next game's path when it ends to start that game.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the player that carries a path starts another game; backing out,
		// or a result with no path, leaves the list shown.
		if (requestCode == PLAY_GAME_REQUEST && resultCode == RESULT_OK && data != null
				&& data.getStringExtra(PlayGameActivity.GAME_PATH) != null)
		{
			startPlayer(data.getStringExtra(PlayGameActivity.GAME_PATH));
		}
	}

	@Override
	public ViewGroup parentView()
	{
		// Root where NewsActivity places its news popups.
		return mRootView;
	}

	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass()
	{
		return BaseMainActivity.class;
	}
}
