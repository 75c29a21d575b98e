/*
 * Robolectric tests of the player's account features on store games 101 and 102: like, follow,
 * author info, share, edit and the offline case. play loads a game by store pk, can clear the pk
 * to make the game unsaved, and then starts the player. login fills in the latest dialog and waits
 * until it closes or its button is enabled again, which marks a finished attempt. Each test drives
 * the player's buttons and then waits on the profile, the game metadata or the started intents.
 */
package com.alvovan.lib.managers;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.GamePlayActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.alvovan.lib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
	/**
	 * Player activity and game of the current test, both set by play.
	 */
	private GamePlayActivity a;
	private Game game;

	private void play(String pk, boolean unsaved) throws Exception
	{
		game = Repository.getInstance().getItem(pathOf(pk));
		// A null storePk makes the game look never saved to the store, which is the case the
		// unsaved-share test needs.
		game.metaInfo.storePk = unsaved ? null : pk;
		a = startPlayer(game.getPath());
	}

	private void click(int id)
	{
		a.findViewById(id).performClick();
	}

	private static Dialog login(String email, String password) throws Exception
	{
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.loginEmail)).setText(email);
		((EditText) d.findViewById(R.id.loginPassword)).setText(password);
		d.findViewById(R.id.loginButton).performClick();
		// Either the dialog closed after a good login, or the button came back enabled after a
		// failed one; waiting for either keeps assertions from running while the request is in
		// flight.
		waitFor(() -> !d.isShowing() || d.findViewById(R.id.loginButton).isEnabled());
		return d;
	}

	private static boolean liked(String pk)
	{
		return ContentManager.getInstance().getProfile().isAlbumLiked(pk);
	}

	private static boolean marked(ImageView v)
	{
		// The heart counts as marked only when its drawable was created from the marked resource.
		return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.bg_btn_heart_marked;
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void likeNeedsALoginThenMarksAndUnmarksTheHeart() throws Exception
	{
		play("101", false);
		click(R.id.likeBtn);
		Dialog d = login("player@example.com", "wrong");
		assertTrue(d.isShowing());
		assertEquals("Wrong e-mail or password", ((TextView) d.findViewById(R.id.loginMessage)).getText().toString());
		assertFalse(LoginManager.getInstance().isLoggedIn());
		login("player@example.com", "secret");
		waitFor(() -> ContentManager.getInstance().getProfile() != null);
		LoginManager.init(a);
		assertEquals("8", LoginManager.getInstance().getCurrentAccount().getUser_pk());
		boolean was = liked("101");
		// Toggles twice starting from whatever the profile held, so the test works whichever state
		// it starts in and ends with the like state it began with.
		for (boolean now : new boolean[] { !was, was })
		{
			click(R.id.likeBtn);
			waitFor(() -> liked("101") == now);
			assertEquals(now, marked((ImageView) a.findViewById(R.id.likeBtn)));
		}
		// With the profile cleared the click cannot toggle anything, and the heart must stay
		// visible.
		ContentManager.getInstance().setProfile(null);
		click(R.id.likeBtn);
		assertEquals("no profile yet: the heart comes back", View.VISIBLE, a.findViewById(R.id.likeBtn).getVisibility());
	}

	@Test
	public void endPopupLikeGoesOnAfterTheLogin() throws Exception
	{
		play("101", false);
		ImageView heart = (ImageView) a.findViewById(R.id.popup).findViewById(R.id.popup_like_btn);
		heart.performClick();
		login("user@example.com", "secret");
		waitFor(() -> marked(heart) && liked("101"));
		heart.performClick();
		waitFor(() -> !liked("101"));
		assertFalse(marked(heart));
	}

	@Test
	public void followTurnsToUnfollowAndIsSavedInTheGame() throws Exception
	{
		play("101", false);
		click(R.id.followBtn);
		login("player@example.com", "secret");
		waitFor(() -> game.metaInfo.getAuthor() != null);
		click(R.id.followBtn);
		waitFor(() -> text(R.id.followBtn).equals("Unfollow"));
		// Reloading the repository from scratch shows that the followed flag was written into the
		// stored game, not only kept in memory.
		Repository.finilize();
		Repository.initWithContext(a);
		waitForLibrary();
		assertTrue(Repository.getInstance().getItemByStorePK("101").metaInfo.getAuthor().isFollowed());
		click(R.id.followBtn);
		waitFor(() -> text(R.id.followBtn).equals("Follow"));
		assertFalse(game.metaInfo.getAuthor().isFollowed());
	}

	/**
	 * Runs with a large screen configuration, under which the author area is expected to be
	 * visible.
	 */
	@Test
	@Config(qualifiers = "large")
	public void authorShowsOnALargeScreenAndThePhotoOpensTheProfile() throws Exception
	{
		play("101", false);
		LoginManager.getInstance().showLoginDialog(a);
		login("player@example.com", "secret");
		waitFor(() -> text(R.id.created_by).equals("Ann Author"));
		// 0 is View.VISIBLE.
		assertEquals(0, a.findViewById(R.id.drawerAuthorLayout).getVisibility());
		// An event with action 0, which is ACTION_DOWN, at the origin is enough to open the
		// profile.
		a.findViewById(R.id.authorPhoto).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0, 0, 0));
		// The profile opens in a dialog whose content view holds the web view as its first child.
		WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(serverBase() + "/games/profile/7?token=token-8", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void shareAfterLoginOpensTheChooserWithTheLink() throws Exception
	{
		play("102", false);
		click(R.id.shareBtn);
		login("player@example.com", "secret");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Play my game: https://www.games-portal.example/games/102/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareOfAnUnsavedGameOffersSavingWhichGivesAStorePk() throws Exception
	{
		play("101", true);
		click(R.id.shareBtn);
		login("user@example.com", "secret");
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("SaveGameDialog") != null);
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SaveGameDialog")).getDialog().findViewById(R.id.saveGameButton).performClick();
		waitFor(() -> game.metaInfo.storePk != null);
		assertSame(game, Repository.getInstance().getItemByStorePK(game.metaInfo.storePk));
		// The new pk is above 300, so it differs from the 101 the game started from.
		assertTrue(Integer.parseInt(game.metaInfo.storePk) > 300);
	}

	@Test
	public void editIsLockedForOthersAndOpensTheCreatorForTheAuthor() throws Exception
	{
		play("101", false);
		// The first login is a user who is not the author and gets the lock alert; the second is
		// the author, whose edit click opens the creator with the game's path.
		for (String user : new String[] { "player", "user" })
		{
			LoginManager.getInstance().showLoginDialog(a);
			login(user + "@example.com", "secret");
			click(R.id.editBtn);
		}
		assertEquals("This game is locked for editing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(GameCreatorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(game.getPath(), edit.getStringExtra(GameCreatorActivity.GAME_PATH));
		// Only one intent is started, so the locked click opened nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Opening the creator also finishes the player.
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineLikeAndFollowSayThereIsNoConnection() throws Exception
	{
		play("101", false);
		// A null active network makes the connectivity check fail, so both clicks only show a
		// toast.
		shadowOf((ConnectivityManager) a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(R.id.likeBtn);
		click(R.id.followBtn);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		// No login dialog may appear while offline.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
