package com.alvovan.lib.repository.model.mutable;

import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

/**
 * A game handed to editing and saving. It shares the original's metaInfo, so a storePk given to
 * it is the original's too.
 */
public class MutableGame extends Game
{
	public MutableGame(String path, GameMetaInfo metaInfo)
	{
		super(path, metaInfo);
	}

	public static MutableGame gameWithGame(Game game)
	{
		return new MutableGame(game.path, game.metaInfo);
	}
}
