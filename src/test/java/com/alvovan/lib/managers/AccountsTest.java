package com.alvovan.lib.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.activities.GamePlayActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
	private GamePlayActivity a;
	private Game game;

	private static void loaded() throws Exception
	{
		TestSupport.waitFor(() -> Repository.getInstance().getCurrentState() == StateObservable.State.LOADED);
	}

	private void play(String pk, boolean noStorePk) throws Exception
	{
		loaded();
		game = Repository.getInstance().getItemByStorePK(pk);
		game.metaInfo.storePk = noStorePk ? null : pk;
		a = Robolectric.buildActivity(GamePlayActivity.class, new Intent().putExtra(PlayGameActivity.GAME_PATH, game.getPath())).setup().get();
	}

	private void click(int id)
	{
		a.findViewById(id).performClick();
	}

	private static Dialog login(String email, String password) throws Exception
	{
		final Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.loginEmail)).setText(email);
		((EditText) d.findViewById(R.id.loginPassword)).setText(password);
		d.findViewById(R.id.loginButton).performClick();
		TestSupport.waitFor(() -> !d.isShowing() || d.findViewById(R.id.loginButton).isEnabled());
		return d;
	}

	private static boolean liked()
	{
		return ContentManager.getInstance().getProfile().isAlbumLiked("101");
	}

	private static boolean marked(ImageView v)
	{
		return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.bg_btn_heart_marked;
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
		TestSupport.waitFor(() -> ContentManager.getInstance().getProfile() != null);
		LoginManager.init(a);
		assertEquals("8", LoginManager.getInstance().getCurrentAccount().getUser_pk());
		final boolean was = liked();
		ImageView heart = (ImageView) a.findViewById(R.id.likeBtn);
		for (final boolean now : new boolean[] { !was, was })
		{
			click(R.id.likeBtn);
			TestSupport.waitFor(() -> liked() == now);
			assertEquals(now, marked(heart));
		}
	}
}
