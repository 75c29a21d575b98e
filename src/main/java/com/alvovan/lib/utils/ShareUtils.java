/*
 * Shares a store game's link through the system chooser. It checks the login and the store key,
 * asks the content manager for the game's description, and builds a text intent from its link.
 * Each server failure ends in a toast, and the listener is told when the request starts and
 * finishes.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.listeners.RequestListener;

public class ShareUtils
{
	/**
	 * Sharing needs a login and a store game. The link comes from the game's description on the
	 * server; showInviteBySms adds an SMS to the chooser.
	 */
	public static void shareGame(final Activity activity, Game game, final ShareListener listener, final boolean showInviteBySms)
	{
		// Login is checked first, so a logged-out user gets onLoginNeeded even for a game without
		// a storePk.
		if (!LoginManager.getInstance().isLoggedIn())
		{
			listener.onLoginNeeded();
			return;
		}
		if (TextUtils.isEmpty(game.metaInfo.storePk))
		{
			listener.onUploadToServerNeeded();
			return;
		}
		// Start is reported only after both checks pass, and each of the three outcomes below
		// reports finished once.
		listener.onGetDescriptionStart();
		ContentManager.getInstance().getDescriptionFromServer(new RequestListener()
		{
			@Override
			public void onRequestSucceed(Object object)
			{
				listener.onGetDescriptionFinished();
				DescriptionResponse.Data data = ((DescriptionResponse) object).data;
				// A success without a link is handled like a failure.
				if (data == null || data.link == null)
				{
					Toast.makeText(activity, R.string.share_game_failed, Toast.LENGTH_LONG).show();
					return;
				}
				String text = activity.getString(R.string.share_game_text, data.link);
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, text);
				Intent chooser = Intent.createChooser(send, activity.getString(R.string.share_game_chooser));
				if (showInviteBySms)
				{
					// "smsto:" with no number opens an SMS composer; the initial intents put it in
					// the chooser beside the matching apps.
					Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
					sms.putExtra("sms_body", text);
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { sms });
				}
				activity.startActivity(chooser);
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				listener.onGetDescriptionFinished();
				Toast.makeText(activity, R.string.share_game_failed, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				// Volley errors take the same path as a server failure, so finished and the toast
				// each run once.
				onRequestFailed(null);
			}
		}, game.metaInfo.storePk);
	}
}
