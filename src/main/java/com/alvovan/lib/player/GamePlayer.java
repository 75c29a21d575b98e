package com.alvovan.lib.player;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.player.challenge.ChallengeScoreCounter;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays one game: the album's ready photos in order and, on question and puzzle pages, the
 * actions that have a video or ready shapes, in order. Input arrives from PlayGameView in album
 * coordinates: onTap for taps, onDragStart/onDragMove/onDragEnd for puzzle pieces. All calls run
 * on the main thread.
 */
public class GamePlayer
{
	public interface GameEventsListener
	{
		void animationStarted();

		void animationFinished();

		void gameStarted();

		void transitionStarted();

		/**
		 * stars is the pair from ScoreCounter.calculateResults: this play's result and whether it
		 * is a new best.
		 */
		void gameFinshedWithResult(int score, int best, Pair<Integer, Boolean> stars, String scoreString);

		void playVideo(String youTubeId, Pair<Float, Float> range, Float[] transform);

		void challengeFinshedWithResult(ChallengeScoreCounter.ResultEntity result, String scoreString);
	}

	public interface OnPageChangedListener
	{
		void pageChanged(int newPageNum, int maxPageNum);
	}

	private static final String LOG_TAG = GamePlayer.class.getSimpleName();
	public static final int TRANSITION_MS = 500;
	private static final int HELP_MS = 1500;

	protected final Game mGame;
	protected final PlayGameActivity mActivity;
	protected final ScoreCounter mScoreCounter;
	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	protected GameEventsListener mListener;
	protected boolean mStarted, mPaused, mTransition, mWaitingVideo, mFinished;
	private OnPageChangedListener mPageListener;
	private PlayGameView mView;
	private final List<Photo> mPhotos;
	private int mPhotoIndex;
	private Photo mPage;
	private Action mAction;
	// Actions of the page that wait for something: a video or taps on ready shapes.
	private final List<Action> mActions = new ArrayList<Action>();
	private int mActionIndex;
	private boolean mMusicOff;
	private MediaPlayer mMediaPlayer;
	private final Map<Shape, ShapeState> mStates = new HashMap<Shape, ShapeState>();
	// Puzzle pieces not yet in place, topmost last; offsets move a piece from its place.
	private final List<ShapeState> mPieces = new ArrayList<ShapeState>();
	private final Map<ShapeState, PointF> mOffsets = new HashMap<ShapeState, PointF>();
	private final Map<ShapeState, PointF> mTray = new HashMap<ShapeState, PointF>();
	private ShapeState mDragged;
	private float mDragX, mDragY, mDragDistance;

	public GamePlayer(Game game, PlayGameActivity activity)
	{
		mGame = game;
		mActivity = activity;
		List<Photo> photos = game.getAlbum() != null ? game.getAlbum().getReadyPhotos() : null;
		mPhotos = photos != null ? photos : new ArrayList<Photo>();
		mScoreCounter = createScoreCounter();
		// The end popup sends this play's result with what the counter adds.
		View popup = activity.findViewById(isPlayerInChallengeMode() ? R.id.challenge_finished_popup : R.id.popup);
		if (popup instanceof GameFinishedPopup)
		{
			((GameFinishedPopup) popup).setScoreCounter(mScoreCounter);
		}
	}

	protected ScoreCounter createScoreCounter()
	{
		return new ScoreCounter(mGame, mActivity);
	}

	public void setListener(GameEventsListener listener)
	{
		mListener = listener;
	}

	public void setPageChangedListener(OnPageChangedListener listener)
	{
		mPageListener = listener;
	}

	/**
	 * Called by PlayGameView.preinit.
	 */
	public void setView(PlayGameView view)
	{
		mView = view;
	}

	public Game getGame()
	{
		return mGame;
	}

	public boolean isGameStarted()
	{
		return mStarted;
	}

	/**
	 * Runs once: the first page comes in with the same transition as every other page.
	 */
	public void startGame()
	{
		if (mStarted || mFinished || mPhotos.isEmpty())
		{
			return;
		}
		mStarted = true;
		mScoreCounter.gameStarted();
		if (mListener != null)
		{
			mListener.gameStarted();
		}
		moveToPage(0);
	}

	public boolean isPlayerInRegularMode()
	{
		return true;
	}

	public boolean isPlayerInChallengeMode()
	{
		return false;
	}

	public boolean isTimeGlobalChallengeModeActivated()
	{
		return false;
	}

	public boolean shouldBlockDrawer()
	{
		return false;
	}

	public boolean isTransitionInProgress()
	{
		return mTransition;
	}

	public int getSelectedPhotoIndex()
	{
		return mPhotoIndex;
	}

	/**
	 * The current page, null before the first page shows.
	 */
	public Photo getCurrentPhoto()
	{
		return mPage;
	}

	public Action getCurrentAction()
	{
		return mAction;
	}

	/**
	 * The text of the question being asked, null while a video plays or between pages.
	 */
	public String getQuestionText()
	{
		return mAction == null || mWaitingVideo || mTransition || mFinished ? null : mAction.getDescription();
	}

	/**
	 * The descriptions of the page's actions, joined by ", ".
	 */
	public String getPageActionDescription(int page)
	{
		StringBuilder text = new StringBuilder();
		if (page >= 0 && page < mPhotos.size())
		{
			for (Action action : mPhotos.get(page).getActions())
			{
				String description = action.getDescription();
				if (description != null && description.length() > 0)
				{
					text.append(text.length() > 0 ? ", " : "").append(description);
				}
			}
		}
		return text.toString();
	}

	public List<ShapeState> getPuzzlePieces()
	{
		return Collections.unmodifiableList(mPieces);
	}

	/**
	 * Where a puzzle piece is drawn, as an offset in album coordinates from its place.
	 */
	public PointF getPieceOffset(ShapeState piece)
	{
		PointF offset = mOffsets.get(piece);
		return offset != null ? offset : new PointF();
	}

	/**
	 * Soundboard pages, pages with nothing to answer, and actions waiting for their video.
	 */
	public boolean shouldShowNextSlideButton()
	{
		return mPage != null && !mFinished && (isSoundboard() || mActions.isEmpty() || mWaitingVideo);
	}

	public String getScoreString()
	{
		return mScoreCounter.getScoreString();
	}

	/**
	 * A tap in album coordinates. Returns true for a right answer (question page) or a played
	 * shape (soundboard page). A tap on the image outside the answer costs a point.
	 */
	public boolean onTap(float x, float y)
	{
		if (!isAcceptingInput() || mPage == null)
		{
			return false;
		}
		if (isSoundboard())
		{
			for (Action action : mPage.getActions())
			{
				for (Shape shape : readyShapes(action))
				{
					if (shape.contains(x, y))
					{
						mScoreCounter.soundboardShapeTapped(stateOf(shape));
						playSound(shape);
						if (mActivity != null)
						{
							mActivity.enableNextSlideButton(true);
						}
						return true;
					}
				}
			}
			return false;
		}
		List<Shape> shapes = readyShapes(mAction);
		if (isPuzzle() || mWaitingVideo || shapes.isEmpty())
		{
			return false;
		}
		for (Shape shape : shapes)
		{
			if (shape.contains(x, y))
			{
				mScoreCounter.puzzleBoardShapeTapped(stateOf(shape));
				completeAction();
				playSound(shape);
				nextAction();
				return true;
			}
		}
		if (x >= 0 && y >= 0 && x <= mGame.getAlbum().getWidth() && y <= mGame.getAlbum().getHeight())
		{
			mScoreCounter.decreaceResult();
			onWrongAnswer();
		}
		return false;
	}

	/**
	 * Picks up the topmost puzzle piece under the point. Returns false when there is none.
	 */
	public boolean onDragStart(float x, float y)
	{
		mDragged = null;
		if (!isAcceptingInput() || !isPuzzle() || mWaitingVideo)
		{
			return false;
		}
		for (int i = mPieces.size() - 1; i >= 0; i--)
		{
			ShapeState piece = mPieces.get(i);
			PointF offset = mOffsets.get(piece);
			if (piece.getShape().contains(x - offset.x, y - offset.y))
			{
				mPieces.remove(i);
				mPieces.add(piece);
				mDragged = piece;
				mDragX = x;
				mDragY = y;
				mDragDistance = 0;
				return true;
			}
		}
		return false;
	}

	public void onDragMove(float x, float y)
	{
		if (mDragged == null)
		{
			return;
		}
		mOffsets.get(mDragged).offset(x - mDragX, y - mDragY);
		mDragDistance += (float) Math.hypot(x - mDragX, y - mDragY);
		mDragX = x;
		mDragY = y;
		refreshView();
	}

	/**
	 * Drops the dragged piece. Near its place it snaps in (a legal move); elsewhere it goes back
	 * to the tray (an illegal move). A drop without a real move is only a touch and counts
	 * nothing. Returns whether the piece went into place.
	 */
	public boolean onDragEnd(float x, float y)
	{
		if (mDragged == null)
		{
			return false;
		}
		onDragMove(x, y);
		ShapeState piece = mDragged;
		mDragged = null;
		if (mDragDistance < snapDistance() / 4)
		{
			return false;
		}
		PointF offset = mOffsets.get(piece);
		boolean isLegal = Math.hypot(offset.x, offset.y) <= snapDistance();
		if (isLegal)
		{
			mPieces.remove(piece);
			offset.set(0, 0);
		}
		else
		{
			offset.set(mTray.get(piece));
		}
		mScoreCounter.puzzleReleased(isLegal, piece);
		refreshView();
		if (!isLegal)
		{
			onWrongAnswer();
		}
		else if (mPieces.isEmpty())
		{
			mScoreCounter.answerCurrentQuestion();
			nextAction();
		}
		return isLegal;
	}

	/**
	 * While a video plays it skips the video; on soundboard and answer-less pages it ends the
	 * page; otherwise it skips the current question unanswered.
	 */
	public void nextSlideClickled()
	{
		if (!mStarted || mTransition || mFinished || mPage == null)
		{
			return;
		}
		if (mWaitingVideo)
		{
			videoDidFinishPlaying();
		}
		else if (isSoundboard() || mActions.isEmpty())
		{
			if (mAction != null)
			{
				completeAction();
			}
			endPage();
		}
		else
		{
			nextAction();
		}
	}

	/**
	 * After the video the action asks its question, or is done when it has no ready shapes.
	 */
	public void videoDidFinishPlaying()
	{
		if (!mWaitingVideo || mFinished)
		{
			return;
		}
		mWaitingVideo = false;
		if (readyShapes(mAction).isEmpty())
		{
			completeAction();
			nextAction();
		}
		else
		{
			askQuestion();
		}
	}

	public void replayQuestion()
	{
		if (mStarted && !mFinished && !mTransition && !mWaitingVideo)
		{
			askQuestion();
		}
	}

	/**
	 * Highlights briefly where the answer is: the current action's shapes, the places of the
	 * puzzle pieces left, or every shape of a soundboard page.
	 */
	public void showHelp()
	{
		if (!isAcceptingInput() || mPage == null || mView == null)
		{
			return;
		}
		List<Shape> shapes = new ArrayList<Shape>();
		if (isSoundboard())
		{
			for (Action action : mPage.getActions())
			{
				shapes.addAll(readyShapes(action));
			}
		}
		else if (isPuzzle())
		{
			for (ShapeState piece : mPieces)
			{
				shapes.add(piece.getShape());
			}
		}
		else if (!mWaitingVideo)
		{
			shapes.addAll(readyShapes(mAction));
		}
		mView.highlight(shapes, Color.YELLOW, HELP_MS);
	}

	/**
	 * Turns the shapes' sounds off or on. Returns true when they are now off.
	 */
	public boolean switchMusic()
	{
		mMusicOff = !mMusicOff;
		if (mMusicOff)
		{
			stopSound();
		}
		return mMusicOff;
	}

	public void pause()
	{
		mPaused = true;
		mDragged = null;
		stopSound();
	}

	/**
	 * page >= 0 jumps to that page (a page picked in the drawer); -1 goes on where play was.
	 */
	public void resume(int page)
	{
		mPaused = false;
		if (page >= 0 && page != mPhotoIndex)
		{
			goToPhoto(page);
		}
	}

	public void goToPhoto(int page)
	{
		if (mStarted && !mFinished && !mTransition && page >= 0 && page < mPhotos.size())
		{
			moveToPage(page);
		}
	}

	public void finalizePlayer()
	{
		mFinished = true;
		mHandler.removeCallbacksAndMessages(null);
		stopSound();
		mListener = null;
		mPageListener = null;
		mView = null;
	}

	/**
	 * Hooks for the challenge player.
	 */
	protected void onPageStarted()
	{
	}

	protected void onPageEnded()
	{
	}

	protected void onWrongAnswer()
	{
	}

	/**
	 * The last page ended: scores the play and reports it.
	 */
	protected void finishGame()
	{
		endPlay();
		Pair<Integer, Boolean> result = mScoreCounter.calculateResults();
		if (mListener != null)
		{
			mListener.gameFinshedWithResult(result.first, mScoreCounter.bestResult(), result, getScoreString());
		}
	}

	protected void endPlay()
	{
		mFinished = true;
		mWaitingVideo = false;
		mDragged = null;
		mHandler.removeCallbacksAndMessages(null);
		stopSound();
		refreshView();
	}

	private boolean isAcceptingInput()
	{
		return mStarted && !mPaused && !mTransition && !mFinished;
	}

	private boolean isSoundboard()
	{
		return mPage != null && mPage.getEngineType() == Photo.EngineType.SOUNDBOARD_ENGINE;
	}

	private boolean isPuzzle()
	{
		return mPage != null && mPage.getEngineType() == Photo.EngineType.PUZZLE_ENGINE;
	}

	private static List<Shape> readyShapes(Action action)
	{
		List<Shape> shapes = action != null ? action.getReadyShapes() : null;
		return shapes != null ? shapes : Collections.<Shape>emptyList();
	}

	private ShapeState stateOf(Shape shape)
	{
		ShapeState state = mStates.get(shape);
		if (state == null)
		{
			state = new ShapeState(shape);
			mStates.put(shape, state);
		}
		return state;
	}

	private void refreshView()
	{
		if (mView != null)
		{
			mView.invalidate();
		}
	}

	/**
	 * transitionStarted and animationStarted, the page shown TRANSITION_MS later, then
	 * animationFinished.
	 */
	private void moveToPage(final int page)
	{
		mTransition = true;
		mWaitingVideo = false;
		mDragged = null;
		stopSound();
		if (mListener != null)
		{
			mListener.transitionStarted();
			mListener.animationStarted();
		}
		refreshView();
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showPage(page);
			}
		}, TRANSITION_MS);
	}

	private void showPage(int page)
	{
		mTransition = false;
		mPhotoIndex = page;
		mPage = mPhotos.get(page);
		mAction = null;
		mActions.clear();
		mPieces.clear();
		mOffsets.clear();
		mTray.clear();
		mStates.clear();
		if (!isSoundboard())
		{
			for (Action action : mPage.getActions())
			{
				if (action.getVideo() != null || !readyShapes(action).isEmpty())
				{
					mActions.add(action);
				}
			}
		}
		mActionIndex = 0;
		if (mActions.isEmpty())
		{
			// Soundboard and answer-less pages: the first action gets the time and the score.
			setAction(mPage.getActions().isEmpty() ? null : mPage.getActions().get(0));
			askQuestion();
		}
		else
		{
			beginAction();
		}
		onPageStarted();
		refreshView();
		if (mListener != null)
		{
			mListener.animationFinished();
		}
		if (mPageListener != null)
		{
			mPageListener.pageChanged(page, mPhotos.size());
		}
		playPendingVideo();
	}

	private void setAction(Action action)
	{
		mAction = action;
		if (action != null)
		{
			mScoreCounter.setCurrentAction(action);
		}
	}

	private void beginAction()
	{
		Action action = mActions.get(mActionIndex);
		setAction(action);
		if (isPuzzle())
		{
			preparePieces(action);
		}
		mWaitingVideo = action.getVideo() != null;
		if (!mWaitingVideo)
		{
			askQuestion();
		}
	}

	private void playPendingVideo()
	{
		if (mWaitingVideo && mListener != null)
		{
			Action.Video video = mAction.getVideo();
			mListener.playVideo(video.getYouTubeId(), video.getTimeRange(), video.getAffineTransform());
		}
	}

	/**
	 * The current action is answered; a scored one adds a correct answer (puzzle pieces count
	 * through puzzleReleased instead).
	 */
	private void completeAction()
	{
		mScoreCounter.answerCurrentQuestion();
		if (mAction.shouldCountScore())
		{
			mScoreCounter.incrementAnswersCounter();
		}
	}

	private void nextAction()
	{
		mActionIndex++;
		if (mActionIndex < mActions.size())
		{
			beginAction();
			refreshView();
			playPendingVideo();
		}
		else
		{
			endPage();
		}
	}

	private void endPage()
	{
		onPageEnded();
		if (mFinished)
		{
			return;
		}
		if (mPhotoIndex + 1 < mPhotos.size())
		{
			moveToPage(mPhotoIndex + 1);
		}
		else
		{
			finishGame();
		}
	}

	private void askQuestion()
	{
		if (mView != null)
		{
			mView.showQuestion();
		}
	}

	private float snapDistance()
	{
		return 0.1f * Math.min(mGame.getAlbum().getWidth(), mGame.getAlbum().getHeight());
	}

	/**
	 * Pieces start in a row along the bottom of the image, or along the top when the bottom
	 * spot is too near their place.
	 */
	private void preparePieces(Action action)
	{
		List<Shape> shapes = readyShapes(action);
		float width = mGame.getAlbum().getWidth();
		float height = mGame.getAlbum().getHeight();
		for (int i = 0; i < shapes.size(); i++)
		{
			RectF bounds = shapes.get(i).getBounds();
			float x = width * (i + 0.5f) / shapes.size();
			float y = height * 0.98f - bounds.height() / 2;
			if (Math.hypot(x - bounds.centerX(), y - bounds.centerY()) < 2 * snapDistance())
			{
				y = height * 0.02f + bounds.height() / 2;
			}
			ShapeState piece = stateOf(shapes.get(i));
			PointF tray = new PointF(x - bounds.centerX(), y - bounds.centerY());
			mPieces.add(piece);
			mTray.put(piece, tray);
			mOffsets.put(piece, new PointF(tray.x, tray.y));
		}
	}

	/**
	 * Plays the shape's first recording unless sounds are off. A file that cannot be played is
	 * only logged.
	 */
	private void playSound(Shape shape)
	{
		String path = shape.getFilePathFirstRecording();
		if (mMusicOff || path == null || path.length() == 0)
		{
			return;
		}
		stopSound();
		MediaPlayer player = new MediaPlayer();
		try
		{
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mp == mMediaPlayer)
					{
						stopSound();
					}
				}
			});
			player.prepare();
			player.start();
			mMediaPlayer = player;
		}
		catch (Exception e)
		{
			Log.w(LOG_TAG, "cannot play " + path + ": " + e);
			player.release();
		}
	}

	private void stopSound()
	{
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				Log.w(LOG_TAG, e.toString());
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
