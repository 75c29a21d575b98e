/*
 * Renders whatever the linked GamePlayer currently exposes and forwards scaled touches back to it,
 * so preinit must link a player before anything but the placeholder is drawn. The bitmap of the
 * shown photo is cached and refetched only on a page or size change. The banner deadline and the
 * highlight list are timed state, ended by posted runnables that force a redraw. finilize removes
 * those runnables and drops every reference.
 */
package com.alvovan.lib.newdrawing.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.alvovan.lib.R;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the player's current page: the image, the places and pieces of a puzzle, highlighted
 * shapes and the question banner. Touches go to the player in album coordinates (view
 * coordinates / getPathScale()): a touch-down picks up a puzzle piece or else is a tap, moves
 * drag the piece, and the release drops it.
 */
public class PlayGameView extends View
{
	private static final int QUESTION_MS = 4000;

	private GamePlayer mPlayer;
	private Drawable mForegroundDrawable;
	private boolean mLoading, mPaused;
	private Photo mShownPhoto;
	/**
	 * The decoded image of mShownPhoto; it is nulled on a size change so that onDraw refetches it
	 * for the new size.
	 */
	private Bitmap mBitmap;
	private List<Shape> mHighlight = new ArrayList<Shape>();
	private int mHighlightColor;
	/**
	 * Uptime deadline for the banner, which onDraw compares with SystemClock.uptimeMillis.
	 */
	private long mQuestionUntil;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Posted for the moment the banner expires: nothing else would redraw, so the banner would
	 * otherwise stay until the next touch.
	 */
	private final Runnable mRefresh = new Runnable()
	{
		@Override
		public void run()
		{
			invalidate();
		}
	};
	private final Runnable mClearHighlight = new Runnable()
	{
		@Override
		public void run()
		{
			mHighlight = new ArrayList<Shape>();
			invalidate();
		}
	};

	public PlayGameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(Utils.convertDpToPixel(18, context));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void preinit(GamePlayer player)
	{
		mPlayer = player;
		// The player keeps the view so that it can invalidate it, show the question banner and set
		// highlights.
		player.setView(this);
	}

	/**
	 * Shown until the first page is drawn (not View's own foreground).
	 */
	@Override
	public void setForeground(Drawable foreground)
	{
		mForegroundDrawable = foreground;
		invalidate();
	}

	public void showLoadingProgressDialog()
	{
		// Cleared in onDraw when the first photo's bitmap is fetched, so the text shows only
		// before then.
		mLoading = true;
		invalidate();
	}

	/**
	 * From album coordinates to view pixels: the album fitted in the view.
	 */
	public float getPathScale()
	{
		Album album = mPlayer != null ? mPlayer.getGame().getAlbum() : null;
		// Returning 1 without a player, an album or a laid-out size avoids dividing by zero when
		// touches are mapped.
		if (album == null || getWidth() <= 0 || getHeight() <= 0 || album.getWidth() <= 0 || album.getHeight() <= 0)
		{
			return 1f;
		}
		// The smaller ratio keeps the whole album visible: a 1080x1920 view and an 800x600 album
		// give min(1.35, 3.2) = 1.35, so the album fills 1080x810 at the top left.
		return Math.min((float) getWidth() / album.getWidth(), (float) getHeight() / album.getHeight());
	}

	public void pause()
	{
		mPaused = true;
	}

	public void resume()
	{
		mPaused = false;
		invalidate();
	}

	public void finilize()
	{
		// Pending redraw and highlight runnables are dropped so that none of them runs after the
		// view is released.
		removeCallbacks(mRefresh);
		removeCallbacks(mClearHighlight);
		mPlayer = null;
		mBitmap = null;
		mShownPhoto = null;
		mForegroundDrawable = null;
	}

	public boolean isTransitionInProgress()
	{
		return mPlayer != null && mPlayer.isTransitionInProgress();
	}

	/**
	 * Whether an answer shape of the current question lies under the banner (both in the
	 * parent's coordinates).
	 */
	public boolean getIsCurrentQuestionUnderBanner(Rect banner)
	{
		Action action = mPlayer != null ? mPlayer.getCurrentAction() : null;
		if (action == null || banner == null || action.getReadyShapes() == null)
		{
			return false;
		}
		float scale = getPathScale();
		for (Shape shape : action.getReadyShapes())
		{
			RectF bounds = shape.getBounds();
			// The album bounds are scaled to pixels and shifted by the view's left and top into
			// the parent's coordinates, which the banner uses.
			Rect onScreen = new Rect((int) (getLeft() + bounds.left * scale), (int) (getTop() + bounds.top * scale), (int) (getLeft() + bounds.right * scale), (int) (getTop() + bounds.bottom * scale));
			if (Rect.intersects(onScreen, banner))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the question banner for a while (the player asks or replays its question).
	 */
	public void showQuestion()
	{
		mQuestionUntil = SystemClock.uptimeMillis() + QUESTION_MS;
		invalidate();
		// Removing it first keeps a single pending refresh, so a repeated question restarts the
		// 4-second timer.
		removeCallbacks(mRefresh);
		postDelayed(mRefresh, QUESTION_MS);
	}

	public void highlight(List<Shape> shapes, int color, int durationMs)
	{
		mHighlight = new ArrayList<Shape>(shapes);
		mHighlightColor = color;
		invalidate();
		// A new highlight cancels the earlier clear, so it lasts its full duration.
		removeCallbacks(mClearHighlight);
		postDelayed(mClearHighlight, durationMs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mBitmap = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mPlayer == null || mPaused)
		{
			return false;
		}
		float scale = getPathScale();
		float x = event.getX() / scale;
		// Example: at scale 1.35, a touch at (270, 135) reaches the player as (200, 100).
		float y = event.getY() / scale;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if (mPlayer.onDragStart(x, y) && getParent() != null)
				{
					// Keeps the scroll view around from taking the drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				else
				{
					mPlayer.onTap(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mPlayer.onDragMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				mPlayer.onDragEnd(x, y);
				break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Photo photo = mPlayer != null ? mPlayer.getCurrentPhoto() : null;
		if (photo == null)
		{
			drawPlaceholder(canvas);
			return;
		}
		// The image is fetched only when the page changes or the cached bitmap was dropped; the
		// scale that getImage pairs with it is not used.
		if (photo != mShownPhoto || mBitmap == null)
		{
			Pair<Bitmap, Float> image = photo.getImage(getWidth(), getHeight());
			mBitmap = image != null ? image.first : null;
			mShownPhoto = photo;
			mLoading = false;
		}
		float scale = getPathScale();
		Album album = mPlayer.getGame().getAlbum();
		RectF area = new RectF(0, 0, album.getWidth() * scale, album.getHeight() * scale);
		if (mBitmap != null)
		{
			mPaint.setAlpha(255);
			canvas.drawBitmap(mBitmap, null, area, mPaint);
		}
		drawPuzzle(canvas, scale, area);
		for (Shape shape : mHighlight)
		{
			Path path = shape.getPath(scale);
			mPaint.setStyle(Paint.Style.FILL);
			// Keeps the color's RGB but sets the fill's alpha to 0x66, so yellow 0xFFFFFF00
			// becomes 0x66FFFF00; the outline then uses the full color.
			mPaint.setColor((mHighlightColor & 0x00FFFFFF) | 0x66000000);
			canvas.drawPath(path, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
			mPaint.setColor(mHighlightColor);
			canvas.drawPath(path, mPaint);
		}
		String question = mPlayer.getQuestionText();
		// The banner shows only while the player reports question text and before the deadline set
		// by showQuestion.
		if (question != null && question.length() > 0 && SystemClock.uptimeMillis() < mQuestionUntil)
		{
			// A band twice the text size tall, with the baseline at 65% of it; with 18dp text the
			// band is 36dp.
			float height = mTextPaint.getTextSize() * 2;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x99000000);
			canvas.drawRect(0, 0, getWidth(), height, mPaint);
			canvas.drawText(question, getWidth() / 2f, height * 0.65f, mTextPaint);
		}
		if (mPlayer.isTransitionInProgress())
		{
			canvas.drawColor(0x99000000);
		}
	}

	private void drawPlaceholder(Canvas canvas)
	{
		if (mForegroundDrawable != null)
		{
			mForegroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			mForegroundDrawable.draw(canvas);
		}
		if (mLoading)
		{
			// mTextPaint is shared with the banner, so its white is restored after the grey
			// loading text.
			mTextPaint.setColor(Color.GRAY);
			canvas.drawText(getContext().getString(R.string.player_loading), getWidth() / 2f, getHeight() / 2f, mTextPaint);
			mTextPaint.setColor(Color.WHITE);
		}
	}

	/**
	 * The places of the pieces left are grey; each piece is its part of the image, moved by its
	 * offset.
	 */
	private void drawPuzzle(Canvas canvas, float scale, RectF area)
	{
		List<ShapeState> pieces = mPlayer.getPuzzlePieces();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.LTGRAY);
		// First pass: every piece left marks its place in grey at zero offset, so the gap stays
		// visible while the piece is away.
		for (ShapeState piece : pieces)
		{
			canvas.drawPath(piece.getShape().getPath(scale), mPaint);
		}
		// Pieces are drawn in list order, so the last one, where onDragStart moves a picked piece,
		// appears on top.
		for (ShapeState piece : pieces)
		{
			PointF offset = mPlayer.getPieceOffset(piece);
			Path path = piece.getShape().getPath(scale);
			canvas.save();
			canvas.translate(offset.x * scale, offset.y * scale);
			if (mBitmap != null)
			{
				canvas.save();
				// The clip path and the bitmap are both drawn after the translate, so the piece's
				// own part of the image appears at its moved position.
				canvas.clipPath(path);
				canvas.drawBitmap(mBitmap, null, area, mPaint);
				canvas.restore();
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setColor(Color.WHITE);
			canvas.drawPath(path, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.LTGRAY);
			canvas.restore();
		}
	}
}
