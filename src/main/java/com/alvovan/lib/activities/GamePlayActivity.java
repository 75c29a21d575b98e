package com.alvovan.lib.activities;

import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.managers.InAppPurchaseManager;

/**
 * The app's player screen. It shows the in-game banner until the remove-ads purchase is held.
 */
public class GamePlayActivity extends PlayGameActivity
{
	@Override
	protected Class<? extends GameCreatorActivity> getGameCreatorActivity()
	{
		return GameCreatorActivity.class;
	}

	@Override
	protected boolean shouldShowInGameAd()
	{
		return !InAppPurchaseManager.getInstance().isRemoveAdsPurchased();
	}
}
