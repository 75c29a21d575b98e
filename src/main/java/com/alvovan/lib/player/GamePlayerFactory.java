package com.alvovan.lib.player;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.player.challenge.GamePlayerForChallengeMode;
import com.alvovan.lib.repository.model.Game;

public class GamePlayerFactory
{
	/**
	 * The challenge player when the album has challenge limits, else the regular one.
	 */
	public static GamePlayer buildGamePlayer(Game game, PlayGameActivity activity)
	{
		if (game.getAlbum() != null && game.getAlbum().hasChallengeLimits())
		{
			return new GamePlayerForChallengeMode(game, activity);
		}
		return new GamePlayer(game, activity);
	}
}
