/*
 * Dialog that uploads one game through ContentManager.uploadGame. The game goes straight to
 * newInstance, and its path is also stored in the arguments, so a recreated dialog can find the
 * game again in the Repository. Pressing save disables the button and shows progress. A success
 * with a non-empty storePk records it in the Repository, shows a toast and closes the dialog. Any
 * failure shows a toast and re-enables the button so the user can try again.
 */
package com.alvovan.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.listeners.RequestListener;

import org.json.JSONObject;

/**
 * Offers to save a game to the server. The server answers the game's new storePk, which the
 * repository keeps.
 */
public class SaveGameDialog extends DialogFragment
{
	private static final String GAME_PATH = "GAME_PATH";
	/**
	 * Set by newInstance; after the system recreates the fragment it is null until onCreateView
	 * restores it from the path.
	 */
	private MutableGame mGame;

	public static SaveGameDialog newInstance(MutableGame game)
	{
		SaveGameDialog dialog = new SaveGameDialog();
		Bundle args = new Bundle();
		args.putString(GAME_PATH, game.getPath());
		dialog.setArguments(args);
		dialog.mGame = game;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A dialog recreated by the system finds its game again by path.
		if (mGame == null)
		{
			// Wraps the repository's game in a MutableGame.
			mGame = MutableGame.gameWithGame(Repository.getInstance().getItem(getArguments().getString(GAME_PATH)));
		}
		getDialog().setTitle(R.string.save_game_title);
		View view = inflater.inflate(R.layout.dialog_save_game, container, false);
		((TextView) view.findViewById(R.id.saveGameName)).setText(mGame.getAlbum() == null ? "" : mGame.getAlbum().getName());
		final Button saveButton = (Button) view.findViewById(R.id.saveGameButton);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.saveGameProgress);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				// getActivity() is read now, while the dialog is showing, and only its application
				// context is kept for the toasts in the later callbacks.
				upload(getActivity().getApplicationContext(), saveButton, progressBar);
			}
		});
		return view;
	}

	private void upload(final Context context, final Button saveButton, final ProgressBar progressBar)
	{
		ContentManager.getInstance().uploadGame(new RequestListener()
		{
			@Override
			public void onRequestSucceed(Object object)
			{
				String storePk = ((JSONObject) object).optString("storePk");
				// A success with no storePk counts as a failure; null is passed because
				// onRequestFailed does not show the message.
				if (TextUtils.isEmpty(storePk))
				{
					onRequestFailed(null);
					return;
				}
				Repository.getInstance().gameIsUploaded(mGame, storePk);
				Toast.makeText(context, R.string.save_game_saved, Toast.LENGTH_SHORT).show();
				// Lets the dialog close even if the answer arrives after the activity has saved
				// its state.
				dismissAllowingStateLoss();
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				Toast.makeText(context, R.string.save_game_failed, Toast.LENGTH_LONG).show();
				saveButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				// Network errors take the same path as server errors: a toast and a re-enabled
				// button.
				onRequestFailed(null);
			}
		}, mGame);
	}
}
