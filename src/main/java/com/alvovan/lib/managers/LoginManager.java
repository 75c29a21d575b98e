/*
 * Holds the logged-in Account, restoring it from SharedPreferences on construction and saving it
 * as Gson JSON after a login. showLoginDialog posts the entered e-mail and password through
 * ContentManager. On success, login stores the account, then fetches the profile and tells
 * listeners only once that request ends, whatever its outcome. init must run before getInstance is
 * used, since getInstance returns null until then.
 */
package com.alvovan.lib.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.alvovan.lib.R;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The logged-in account, kept across restarts, and the login dialog.
 */
public class LoginManager
{
	private static final String LOGIN_URL = "https://www.store-host.example/store/api/login/";
	private static final String ACCOUNT_KEY = "ACCOUNT";
	private static LoginManager sInstance;
	private final SharedPreferences mPrefs;
	private final List<LoginStatusListener> mListeners = new ArrayList<LoginStatusListener>();
	private Account mAccount;

	private LoginManager(Context context)
	{
		mPrefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		// With no stored value getString gives null and Gson returns null for it, so isLoggedIn
		// starts false.
		mAccount = new Gson().fromJson(mPrefs.getString(ACCOUNT_KEY, null), Account.class);
	}

	/**
	 * Called once by the Application.
	 */
	public static void init(Context context)
	{
		sInstance = new LoginManager(context.getApplicationContext());
	}

	public static LoginManager getInstance()
	{
		return sInstance;
	}

	public boolean isLoggedIn()
	{
		return mAccount != null;
	}

	public Account getCurrentAccount()
	{
		return mAccount;
	}

	public void registerListener(LoginStatusListener listener)
	{
		// Duplicates are ignored, so each listener is called at most once per login.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void unregisterListener(LoginStatusListener listener)
	{
		mListeners.remove(listener);
	}

	public void showLoginDialog(Context context)
	{
		showLoginDialog(context, true);
	}

	/**
	 * E-mail, password and a button. A wrong pair keeps the dialog open with a message. showWelcome
	 * greets the user after the login; callers that go on with an action at once pass false.
	 */
	public void showLoginDialog(final Context context, final boolean showWelcome)
	{
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.login_title);
		dialog.setContentView(R.layout.dialog_login);
		final EditText email = (EditText) dialog.findViewById(R.id.loginEmail);
		final EditText password = (EditText) dialog.findViewById(R.id.loginPassword);
		final TextView message = (TextView) dialog.findViewById(R.id.loginMessage);
		final Button button = (Button) dialog.findViewById(R.id.loginButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Disabled while the request runs to stop double submits; only the failure
				// callbacks enable it again, because success dismisses the dialog.
				button.setEnabled(false);
				message.setText("");
				HashMap<String, String> params = new HashMap<String, String>();
				// The e-mail is trimmed, while the password is sent exactly as typed.
				params.put("email", email.getText().toString().trim());
				params.put("password", password.getText().toString());
				// The reply is parsed as an Account, which onRequestSucceed casts and passes to
				// login.
				ContentManager.getInstance().send(Request.Method.POST, LOGIN_URL, params, Account.class, new RequestListener()
				{
					@Override
					public void onRequestSucceed(Object object)
					{
						dialog.dismiss();
						if (showWelcome)
						{
							Toast.makeText(context, R.string.login_welcome, Toast.LENGTH_SHORT).show();
						}
						login((Account) object);
					}

					@Override
					public void onRequestFailed(String errorMessage)
					{
						button.setEnabled(true);
						// A refusal from the server gets the wrong-credentials text, while a
						// VolleyError below gets the connection message instead.
						message.setText(R.string.login_wrong_credentials);
					}

					@Override
					public void onRequestGetsVolleyError(VolleyError error)
					{
						button.setEnabled(true);
						message.setText(R.string.login_no_connection);
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * Listeners hear of the login once the profile has been fetched (or failed to), so a like right
	 * after it knows whether the album is liked.
	 */
	private void login(Account account)
	{
		mAccount = account;
		// Saved as JSON under ACCOUNT_KEY, which the constructor reads back on the next start;
		// apply writes it in the background.
		mPrefs.edit().putString(ACCOUNT_KEY, new Gson().toJson(account)).apply();
		// Every outcome of the profile request notifies, so listeners always get onLogin.
		ContentManager.getInstance().getProfileFromServer(new RequestListener()
		{
			@Override
			public void onRequestSucceed(Object object)
			{
				notifyLogin();
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				notifyLogin();
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				notifyLogin();
			}
		});
	}

	private void notifyLogin()
	{
		// A copy is iterated so that a listener may unregister inside onLogin.
		for (LoginStatusListener listener : new ArrayList<LoginStatusListener>(mListeners))
		{
			listener.onLogin();
		}
	}
}
