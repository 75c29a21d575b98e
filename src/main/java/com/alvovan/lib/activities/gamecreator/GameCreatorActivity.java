package com.alvovan.lib.activities.gamecreator;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;

/**
 * The screen ContentManager.editGame opens. The editor itself is not in this code: it shows the
 * game it was given, its name and its pages' action descriptions.
 */
public class GameCreatorActivity extends FragmentActivity
{
	public static final String GAME_PATH = "GAME_PATH";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_creator);
		Game game = Repository.getInstance().getItem(getIntent().getStringExtra(GAME_PATH));
		if (game == null || game.getAlbum() == null)
		{
			finish();
			return;
		}
		((TextView) findViewById(R.id.creatorGameName)).setText(game.getAlbum().getName());
		StringBuilder pages = new StringBuilder();
		int number = 1;
		for (Photo photo : game.getAlbum().getPhotos())
		{
			pages.append(number++).append('.');
			for (Action action : photo.getActions())
			{
				pages.append(' ').append(action.getDescription());
			}
			pages.append('\n');
		}
		((TextView) findViewById(R.id.creatorPages)).setText(pages.toString().trim());
	}
}
