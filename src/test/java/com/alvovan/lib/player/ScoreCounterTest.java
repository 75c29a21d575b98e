/*
 * Tests ScoreCounter on the regular sample "101": points per question, mistakes, illegal puzzle
 * drops, the best result kept across counters and the per-action score string. Each test builds a
 * counter for the game once the sample library is ready. Actions are picked by page and index from
 * the album's ready photos.
 */
package com.alvovan.lib.player;

import android.content.Context;

import com.alvovan.lib.TestSupport;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.ShapeState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScoreCounterTest
{
	private Game game;
	private Context context;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// The sample library must be unpacked before game "101" can be looked up.
		TestSupport.waitForLibrary();
		game = Repository.getInstance().getItemByStorePK("101");
	}

	private Action action(int page, int index)
	{
		return game.getAlbum().getReadyPhotos().get(page).getActions().get(index);
	}

	@Test
	public void mistakesCostAtMostTwoPointsAndBestResultIsKept()
	{
		ScoreCounter counter = new ScoreCounter(game, context);
		counter.setCurrentAction(action(0, 0));
		// Worked: the first question starts at 3. Two misses take it to 2 and then 1, and a third
		// returns false because at most two points can be lost.
		assertTrue(counter.decreaceResult());
		assertTrue(counter.decreaceResult());
		assertFalse("floor reached", counter.decreaceResult());
		assertEquals(1, counter.currentResult());
		counter.answerCurrentQuestion();
		// Answering the second question at full score adds 3.
		counter.setCurrentAction(action(0, 1));
		counter.answerCurrentQuestion();
		// 1 + 3 points; the soundboard action does not count.
		assertEquals(4, (int) counter.calculateResults().first);
		assertEquals(4, counter.bestResult());
		assertEquals(9, counter.perfectResult());

		// A new counter for the same game reads the stored best of 4, so the best outlives the
		// counter that set it.
		ScoreCounter second = new ScoreCounter(game, context);
		assertEquals(4, second.bestResult());
		second.setCurrentAction(action(0, 0));
		second.answerCurrentQuestion();
		// Answering one question scores 3, which is below the best of 4, so it is no new best and
		// the stored best stays 4.
		assertFalse("3 is no new best", second.calculateResults().second);
		assertEquals(4, new ScoreCounter(game, context).bestResult());
	}

	@Test
	public void illegalPuzzleDropsCostPoints()
	{
		ScoreCounter counter = new ScoreCounter(game, context);
		Action puzzle = action(1, 0);
		counter.setCurrentAction(puzzle);
		ShapeState piece = new ShapeState(puzzle.getReadyShapes().get(0));
		assertTrue("first illegal drop at full score", counter.puzzleReleased(false, piece));
		// Two pieces: half is 1, so each later illegal drop costs too.
		assertTrue(counter.puzzleReleased(false, piece));
		// Two illegal drops leave 1 point.
		assertEquals(1, counter.currentResult());
		// A legal drop returns false and marks the piece's shape as tapped, while the other
		// piece's shape stays untapped.
		assertFalse(counter.puzzleReleased(true, piece));
		assertTrue(counter.isShapeTapped(piece.getShape()));
		assertFalse(counter.isShapeTapped(puzzle.getReadyShapes().get(1)));
	}

	@Test
	public void resetScoreStartsTheCorrectAnswersCountAgain()
	{
		ScoreCounter counter = new ScoreCounter(game, context);
		counter.incrementAnswersCounter();
		counter.setCurrentAction(action(1, 0));
		// Before the reset the count has an increment and a legal drop behind it. After the reset
		// only the one later increment is left, which gives 1.
		counter.puzzleReleased(true, null);
		counter.resetScore();
		counter.incrementAnswersCounter();
		assertEquals(1, counter.calculateTotalUserScore());
	}

	@Test
	public void scoreStringListsEveryActionByPage()
	{
		ScoreCounter counter = new ScoreCounter(game, context);
		Photo soundboard = game.getAlbum().getReadyPhotos().get(2);
		counter.setCurrentAction(soundboard.getActions().get(0));
		counter.soundboardShapeTapped(new ShapeState(soundboard.getActions().get(0).getReadyShapes().get(1)));
		String score = counter.getScoreString();
		// The expected string is a regex, so each literal dot is escaped.
		assertTrue(score, score.matches("Q0:0\\.0,Q0:0\\.0\\.P0:0\\.0\\.S1:0\\.0"));
	}
}
