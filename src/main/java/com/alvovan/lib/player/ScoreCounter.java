/*
 * Scores one play of a game. Per-question arrays, indexed through game.getIndexOfAction, record
 * whether each question was answered, how many mistakes it cost and how many seconds it took.
 * setCurrentAction starts an action at full score, and puzzleReleased and decreaceResult lower
 * that score and count mistakes. answerCurrentQuestion adds elapsed time and marks the question
 * answered. calculateResults turns the arrays into points and persists a new best through Utils,
 * and getScoreString encodes per-photo details, using shapesSet to tell which shapes were tapped.
 */
package com.alvovan.lib.player;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ScoreCounter {
	/**
	 * Points per answered question run from MAX_SCORE with no mistakes down to MIN_SCORE once
	 * mistakes reach their cap.
	 */
	protected static final int MAX_SCORE = 3;
	protected static final int MIN_SCORE = 1;
	
	protected final Game game;
	protected final Context context;
	
	/**
	 * All three arrays are sized by getQuestionsCount in resetScore and share the index returned
	 * by game.getIndexOfAction.
	 */
	protected boolean[] questionsAnswers;
	protected int[] mistakesByQuestion;
	protected double[] secondsByQuestion;
	
	private int bestResult;
	protected int currentResult;
	protected int currentPuzzleCounter;
	protected Date currentActionDate;
	protected Date gameStartDate;
	protected HashSet<ShapeState> shapesSet;
	protected Action currentAction;
	/**
	 * Counts legal puzzle moves; together with mCorrectAnswersCounter it forms the raw total
	 * behind calculateUserScore.
	 */
	protected int mCorrectPuzzleAnswersCounter;
	protected int mCorrectAnswersCounter;

	public Action getCurrentAction() {
		return currentAction;
	}

	public ScoreCounter(Game game, Context context) {
		this.game = game;
		this.context = context;
		bestResult = Utils.bestResultForGame(context, game.getPath());
		resetScore();
	}
	
	public void incrementAnswersCounter(){
		mCorrectAnswersCounter+=1;
	}

	protected int calculateTotalUserScore(){

		return mCorrectPuzzleAnswersCounter + mCorrectAnswersCounter;
	}

	protected int calculateUserScore(){
		// Gives a truncated percentage of the game's maximum, so 7 of 10 gives 70.
		return (int)(((float) calculateTotalUserScore()/getMaximumTotalScoreForChallengeGame() * 100));
	}

	protected int getMaximumTotalScoreForChallengeGame(){
		return game.getMaximumTotalScoreForGame();
	}

	public void addAdditionalGameResultInfo(HashMap<String, Object> objectHashMap){
		// Gives a rounded percentage of the perfect result, so 7 of 9 gives 77.78 and then 78.
		// Calling calculateResults here may also store a new best result.
		objectHashMap.put("score", Math.round(((float) calculateResults().first/perfectResult())*100));
	}

	public Game getGame() {
		return game;
	}
	public String getAlbumStoreId() {
		return this.game.metaInfo.storePk;
	}
	/**
	 * return the ShapeState set of the game
	 * @return HashSet<ShapeState>
	 */
	public HashSet<ShapeState> getShapeStates() {
		return shapesSet;
	}
	public int bestResult() {
		return bestResult;
	}
	public int perfectResult() {
		return game.getScoredQuestionsCount() * MAX_SCORE;
	}
	
	/**
	 * Counts the result of this attempt and returns it.
	 * @return Pair<Integer, Boolean> where the first is the result of the attempt and the second is if it's the best one so far.
	 */
	public Pair<Integer, Boolean> calculateResults() {
		int result = 0;
		for (int i = 0; i < questionsAnswers.length; i++) {
			Log.d("ScoreCounter", "questionsAnswers   " + i + " " + questionsAnswers[i]);
			Log.d("ScoreCounter", "mistakesByQuestion " + i + " " + mistakesByQuestion[i]);
			if (questionsAnswers[i])
				result += MAX_SCORE - mistakesByQuestion[i];
		}

		// Only a strictly higher result replaces and persists the best, so a tie reports false.
		Boolean theBestResultNow = result > bestResult;
		if (theBestResultNow) {
			bestResult = result;
			Utils.setBestResultForGame(context, game.getPath(), bestResult);
		}

		return new Pair<Integer, Boolean>(result, theBestResultNow);
	}

	public void resetScore() {
		int questionCount = game.getQuestionsCount();
		questionsAnswers = new boolean[questionCount];
		mistakesByQuestion = new int[questionCount];
		secondsByQuestion = new double[questionCount];
		shapesSet = new HashSet<ShapeState>();
		mCorrectPuzzleAnswersCounter = 0;
		mCorrectAnswersCounter = 0;

		for (int i = 0; i < questionsAnswers.length; i++) {
			questionsAnswers[i] = false;
			mistakesByQuestion[i] = 0;
			secondsByQuestion[i] = 0;
		}
	}
	
	public void resetResult() {
		// Every action starts at full score.
		currentResult = MAX_SCORE;
		currentPuzzleCounter = 0;
		// Start time for answerCurrentQuestion; it stays null until the first action is set.
		currentActionDate = new Date();
	}

	public boolean decreaceResult() {
		if (!currentAction.shouldCountScore())
			return false;
		// The mistake count belongs to the question and survives setCurrentAction. Only resetScore
		// clears it, while currentResult restarts with each action.
		int questionIndex = game.getIndexOfAction(currentAction);
		int currentQuestionMistakes = mistakesByQuestion[questionIndex];
		int oldCurrentResult = currentResult;
		currentPuzzleCounter = 0;
		currentResult--;
		// Clamps so the action's result never drops below MIN_SCORE.
		currentResult = currentResult > MIN_SCORE ? currentResult : MIN_SCORE;

		// Mistakes grow only while fewer than two, so an answered question is always worth at
		// least MIN_SCORE. For example, with mistakes at 2 and currentResult at 2, currentResult
		// drops to 1 and the call returns true. The next call finds both unchanged and returns
		// false.
		if (MAX_SCORE - currentQuestionMistakes > MIN_SCORE) {
			mistakesByQuestion[questionIndex] = currentQuestionMistakes + 1;
		} else if (oldCurrentResult == currentResult) {
			return false;
		}
		return true;
	}

	public int currentResult() {
		return currentResult;
	}

	public void answerCurrentQuestion() {
		if (currentActionDate == null) {
			return;
		}
		int questionIndex = game.getIndexOfAction(currentAction);
		Date date = new Date();
		// Adds rather than assigns, so returning to a question accumulates its time.
		secondsByQuestion[questionIndex] += ((double) (date.getTime() - currentActionDate.getTime())) / 1000.0;
		if (currentAction.shouldCountScore())
			questionsAnswers[questionIndex] = true;
	}

	public void setCurrentAction(Action question) {
		currentAction = question;
		resetResult();
	}

	public int answeredQuestionsCount(List<? extends Action> actions) {
		int counter = 0;
		for (Action a : actions) {
			if (a.shouldCountScore()) {
				int index = game.getIndexOfAction(a);
				counter += questionsAnswers[index] ? 1 : 0;
			}
		}
		return counter;
	}

	public boolean puzzleReleased(boolean isLegalMove, ShapeState shapeState) {
		boolean result = false;

		puzzleBoardShapeTapped(shapeState);

		if (isLegalMove) {
			mCorrectPuzzleAnswersCounter+=1;
		} else {
			// The first illegal move at full score costs a point at once. After that, a point is
			// lost only when illegal moves reach half the ready shapes, using integer division, so
			// 5 shapes gives 2. With one ready shape the threshold is 0, so every illegal move
			// deducts. decreaceResult resets the counter.
			if (currentResult == MAX_SCORE) {
				result = decreaceResult();
			} else {
				int puzzleReadyCount = currentAction.getReadyShapes().size();
				puzzleReadyCount /= 2;
				currentPuzzleCounter++;
				if (currentPuzzleCounter >= puzzleReadyCount) {
					result = decreaceResult();
				}
			}
		}

		return result;
	}

	public void soundboardShapeTapped(ShapeState shapeState) {
		shapesSet.add(shapeState);
		// Each soundboard tap also counts as correct; the set keeps one entry per state.
		shapeState.incrementTapsCount();
		shapeState.incrementCorrectTapsCount();
	}
	
	public void puzzleBoardShapeTapped(ShapeState shapeState) {
		if (shapeState != null){
			shapesSet.add(shapeState);
		}
	}

	public static String keyForShape(Shape shape) {
		return shape.getFilePathFirstRecording();
	}

	/**
	 * iterates over the game's ready photos
	 * @return summary of the score from the game's result as a string format
	 */
	public String getScoreString() {
		// Photos are joined by "." and, within a photo, each action entry by ",", for example
		// "Q1:4.5,Q0:2.0.Q2:10.0".
		String summ = "";
		List<? extends Photo> photos = game.getAlbum().getReadyPhotos();
		
		for (Photo photo : photos) {
			summ += photoScoreSummaryString(photo);
			if(photos.indexOf(photo)<(photos.size()-1))
				summ +=".";
		}
		
		return summ;
	}
	

	private String photoScoreSummaryString(Photo photo) {
		
		// Get the engine marker syntax, "Q" when the engine has none
		String marker = photo.getEngineType().getEngineTypeMarker();
		if(marker.isEmpty())
			marker ="Q";
		
		String summ = "";
		// iterate over the photo's actions:
		for (Action a : photo.getActions()) {
			if(summ.length()>0)
				summ += ",";
			summ += marker;
			int index = game.getIndexOfAction(a);
			// Actions without ready shapes report their mistakes, and others report how many ready
			// shapes were tapped. Both are followed by the seconds spent.
			if (a.getReadyShapes() == null || a.getReadyShapes().size() == 0) {
				summ += mistakesByQuestion[index] + ":" + secondsByQuestion[index];
			} else {
				int tappedCount = 0;

				for (Shape shape : a.getReadyShapes())
					if (isShapeTapped(shape))
						tappedCount++;
				summ += tappedCount + ":" + secondsByQuestion[index];
			}
		}
		
		return summ;
	}

	public boolean isShapeTapped(Shape shape) {
		String shapeKey = keyForShape(shape);
		for (ShapeState state : shapesSet) {
			// Shapes match by first-recording path, ignoring case, through a linear scan of the
			// set.
			if (shapeKey.equalsIgnoreCase(keyForShape(state.getShape())))
				return true;
		}
		return false;
	}

	public double getTotalTimeSpent() {
		// Requires gameStarted to have been called first.
		if (gameStartDate == null)
			throw new IllegalStateException("getTotalTimeSpent called before gameStarted");
		Date date = new Date();
		return ((double) (date.getTime() - gameStartDate.getTime())) / 1000.0;
	}

	public double getScondsByAction(Action action) {
		int index = game.getIndexOfAction(action);
		return secondsByQuestion[index];
	}

	public void gameStarted() {
		gameStartDate = new Date();
	}
}
