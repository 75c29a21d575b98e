/*
 * Plays the regular sample "101" end to end in the game player, covering a tap question, a video
 * action, a drag puzzle, a soundboard page, the result popup and the posted result. Other tests
 * cover picking pages in the navigation drawer, pausing on screen off, refusing a game without
 * ready pages and the colours of the drawn page. Touches go through PlayerTestBase in album
 * coordinates, and time moves only when a test idles the main looper.
 */
package com.alvovan.lib.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.fragments.YouTubeFragmentImp;
import com.alvovan.lib.newdrawing.player.PlayGameView;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.ShapeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayGameActivityTest extends PlayerTestBase
{
	/**
	 * Returns the fragment in the container, or null once none is shown; during the video action
	 * it is the video fragment.
	 */
	private Object video()
	{
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Plays the regular sample through, with the given wrong taps on the first question.
	 */
	private void play(int wrongTaps) throws Exception
	{
		start(TestSupport.pathOf("101"));
		assertEquals("Tap the red square", player.getQuestionText());
		for (int i = 0; i < wrongTaps; i++)
		{
			// Each tap at (300, 250) misses the red square. The question stays the same, so a miss
			// does not move play on.
			tap(300, 250);
		}
		assertEquals("Tap the red square", player.getQuestionText());
		tap(100, 100);
		assertNotNull("right tap moves on to the video action", player.getCurrentAction().getVideo());
		// The video fragment is added asynchronously, so the test waits for it instead of idling a
		// fixed time.
		TestSupport.waitFor(() -> video() instanceof YouTubeFragmentImp);
		assertNull("no question during the video", player.getQuestionText());
		// In this sample, half a second of looper time lets the video action end. After that the
		// container is empty and the next question is asked.
		idle(500);
		assertNull(video());
		assertNotNull("asked after the video", player.getQuestionText());
		// The right answer to the question after the video leads to the puzzle page once the
		// transition has run.
		tap(290, 150);
		idle(GamePlayer.TRANSITION_MS);
		// Iterates over a copy because each drag can change the player's list of pieces while the
		// loop runs.
		for (ShapeState piece : new ArrayList<ShapeState>(player.getPuzzlePieces()))
		{
			RectF place = piece.getShape().getBounds();
			PointF offset = player.getPieceOffset(piece);
			// Each piece is drawn at its place plus an offset. The drag therefore starts on the
			// piece where it is shown and drops it two units to the right of its place's centre.
			drag(place.centerX() + offset.x, place.centerY() + offset.y, place.centerX() + 2, place.centerY());
		}
		// The extra 400 ms beyond the transition let the last drop finish before page 2 is
		// checked.
		idle(GamePlayer.TRANSITION_MS + 400);
		assertEquals(2, player.getSelectedPhotoIndex());
		View next = activity.findViewById(R.id.next_slide_button);
		assertEquals(View.VISIBLE, next.getVisibility());
		// The button is disabled by hand to show that a tap on the page enables it again.
		next.setEnabled(false);
		tap(110, 150);
		assertTrue(next.isEnabled());
		// A down and an up on the button itself, in its own coordinates, finish the game and bring
		// up the popup after a second.
		touch(next, MotionEvent.ACTION_DOWN, 1, 1);
		touch(next, MotionEvent.ACTION_UP, 1, 1);
		idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
	}

	@Test
	public void playEndsWithResultPostedAndSecondPlayKeepsBest() throws Exception
	{
		// Counts the posted results before playing, so the new one is found by index whatever
		// earlier tests posted.
		final int posted = TestSupport.SERVER.getPostedResults().size();
		play(0);
		assertEquals("Result: 9 of 9", text(R.id.popup_result));
		assertEquals("Best: 9", text(R.id.popup_best));
		TestSupport.waitFor(() -> TestSupport.SERVER.getPostedResults().size() > posted);
		Map<String, String> result = TestSupport.SERVER.getPostedResults().get(posted);
		// The posted report is the player's own score string, and 9 of 9 posts a score of 100.
		assertEquals(player.getScoreString(), result.get("report"));
		assertEquals("100", result.get("score"));
		// A second play with one miss scores 8, yet the best stays 9 because the best result is
		// kept across plays.
		play(1);
		assertEquals("Result: 8 of 9", text(R.id.popup_result));
		assertEquals("Best: 9", text(R.id.popup_best));
	}

	@Test
	public void pagePickedInTheDrawerIsWherePlayGoesOnAndIsTheMarkedRow() throws Exception
	{
		start(TestSupport.pathOf("101"));
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// unanimated: Robolectric does not draw, so drawer animations never settle
		drawer.openDrawer(Gravity.LEFT, false);
		// A tap with the drawer open does nothing, because play is paused.
		tap(100, 100);
		assertEquals("paused while open", "Tap the red square", player.getQuestionText());
		ListView pages = (ListView) activity.findViewById(R.id.drawerList);
		// Clicking row 2 of the drawer's list picks page 2. The player moves there only after the
		// drawer closes and the transition runs.
		pages.getAdapter().getView(2, null, pages).performClick();
		assertEquals(2, activity.getMoveIndex());
		drawer.closeDrawer(Gravity.LEFT, false);
		idle(GamePlayer.TRANSITION_MS);
		assertEquals(2, player.getSelectedPhotoIndex());
		assertEquals("Tap the shapes to hear them", player.getQuestionText());
		// room for two rows, so that a scroll binds one new row
		pages.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
		drawer.openDrawer(Gravity.LEFT, false);
		idle(100);
		// After scrolling to the end, the row for adapter position 1 is the child at index 1 minus
		// the first visible position.
		pages.scrollListBy(1000);
		pages.getChildAt(1 - pages.getFirstVisiblePosition()).performClick();
		drawer.closeDrawer(Gravity.LEFT, false);
		// the player moves last, so the scroll below binds a row before the list draws again
		idle(GamePlayer.TRANSITION_MS);
		assertEquals(1, player.getSelectedPhotoIndex());
		drawer.openDrawer(Gravity.LEFT, false);
		// Scrolling back binds the rows again, so the check below sees freshly bound rows.
		pages.scrollListBy(-1000);
		idle(100);
		int marked = activity.getResources().getColor(R.color.views_selected_row);
		for (int i = 0; i < pages.getChildCount(); i++)
		{
			int color = ((ColorDrawable) pages.getChildAt(i).getBackground()).getColor();
			// Only the row at adapter position 1, the page now shown, carries the marked colour;
			// every other row must have a different colour.
			assertEquals(pages.getFirstVisiblePosition() + i == 1, color == marked);
		}
	}

	@Test
	public void screenOffPausesAndContinueResumes() throws Exception
	{
		start(TestSupport.pathOf("101"));
		// The screen-off broadcast pauses play, so the tap after it leaves the question
		// unanswered.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		tap(100, 100);
		assertEquals("Tap the red square", player.getQuestionText());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(100);
		// Turning the screen on shows a dialog. Its positive button continues play, and the same
		// tap then answers the question and reaches the video action.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		tap(100, 100);
		assertNotNull(player.getCurrentAction().getVideo());
	}

	@Test
	public void gameWithoutReadyPagesIsBrokenAndCloses() throws Exception
	{
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken");
		folder.mkdirs();
		FileWriter json = new FileWriter(new File(folder, "game.json"));
		// The only page names an image file that the folder does not hold, and the test expects
		// the game to have no ready pages.
		json.write("{\"name\":\"Broken\",\"width\":400,\"height\":300,\"photos\":[{\"image\":\"none.png\",\"actions\":[{\"description\":\"x\"}]}]}");
		json.close();
		TestSupport.pathOf("101");
		// The folder is registered with the repository first, so starting the player finds it as a
		// game.
		assertTrue(Repository.getInstance().createOrUpdateGame(folder.getAbsolutePath()));
		start(folder.getAbsolutePath());
		// Starting it shows the broken-game toast and finishes the activity.
		assertEquals("This game is broken", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pagePictureKeepsItsColoursWhileTheQuestionShows() throws Exception
	{
		start(TestSupport.pathOf("101"));
		PlayGameView view = (PlayGameView) activity.findViewById(R.id.background_player_layout);
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The first frame leaves the question banner's paint behind for the second.
		view.draw(new Canvas(frame.copy(Bitmap.Config.ARGB_8888, true)));
		// Only this second frame is read, so the check sees a frame drawn after the question
		// banner has already painted once.
		view.draw(new Canvas(frame));
		// The album point (20, 280) is multiplied by the view's path scale to find the matching
		// bitmap pixel, which must keep the page picture's colour.
		float scale = view.getPathScale();
		assertEquals(Color.rgb(245, 245, 235), frame.getPixel((int) (20 * scale), (int) (280 * scale)));
	}
}
