package com.alvovan.lib.activities;

import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;

/**
 * The app's player screen.
 */
public class GamePlayActivity extends PlayGameActivity
{
	@Override
	protected Class<? extends GameCreatorActivity> getGameCreatorActivity()
	{
		return GameCreatorActivity.class;
	}
}
