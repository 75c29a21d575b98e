/*
 * Client for the store server. Every call goes through send, which resolves the url, posts an
 * uncached Volley StringRequest with optional form params, and turns the answer into one of three
 * listener callbacks: a JSON error, a parsed success, or a Volley network error. Most urls pass
 * through ConnectionManager.tokenizeURL first; the author lookup does not. The current profile is
 * kept in memory and mirrored as Gson JSON in private SharedPreferences, which are read back when
 * the instance is created. init must run before getInstance returns anything.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.User;
import com.alvovan.lib.server.entities.UserGameData;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Server calls about games, likes and follows, through the app's one Volley queue. Answers come
 * on the main thread. The profile of the logged-in user is kept across restarts.
 */
public class ContentManager
{
	private static final String API = "https://www.store-host.example/store/api/";
	/**
	 * Key under which the profile is stored as Gson JSON.
	 */
	private static final String PROFILE_KEY = "PROFILE";
	private static ContentManager sInstance;
	private final RequestQueue mQueue;
	private final SharedPreferences mPrefs;
	private Profile mProfile;

	private ContentManager(Context context)
	{
		mQueue = Volley.newRequestQueue(context);
		mPrefs = context.getSharedPreferences("content", Context.MODE_PRIVATE);
		// With nothing saved, getString returns null and Gson turns it into a null profile.
		mProfile = new Gson().fromJson(mPrefs.getString(PROFILE_KEY, null), Profile.class);
	}

	/**
	 * Called once by the Application.
	 */
	public static void init(Context context)
	{
		// The application context is used, so the queue and the preferences do not hold on to an
		// activity.
		sInstance = new ContentManager(context.getApplicationContext());
	}

	public static ContentManager getInstance()
	{
		return sInstance;
	}

	public void getAuthorOfAGameFromServer(RequestListener listener, String storePk)
	{
		// The answer is parsed into a User.
		send(Request.Method.GET, API + "author/" + storePk + "/", null, User.class, listener);
	}

	public void getUserGameDataFromServer(RequestListener listener, String storePk)
	{
		send(Request.Method.GET, ConnectionManager.tokenizeURL(API + "usergamedata/" + storePk + "/"), null, UserGameData.class, listener);
	}

	public Profile getProfile()
	{
		return mProfile;
	}

	public void setProfile(Profile profile)
	{
		mProfile = profile;
		// Written with apply, so the save does not block; a null profile is stored as the text
		// null and reads back as null.
		mPrefs.edit().putString(PROFILE_KEY, new Gson().toJson(profile)).apply();
	}

	/**
	 * The fetched profile also becomes the current one.
	 */
	public void getProfileFromServer(final RequestListener listener)
	{
		send(Request.Method.GET, ConnectionManager.tokenizeURL(API + "profile/"), null, Profile.class, new RequestListener()
		{
			@Override
			public void onRequestSucceed(Object object)
			{
				// Stored before the caller is told, so getProfile already returns it inside the
				// callback.
				setProfile((Profile) object);
				listener.onRequestSucceed(object);
			}

			@Override
			public void onRequestFailed(String errorMessage)
			{
				listener.onRequestFailed(errorMessage);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error)
			{
				listener.onRequestGetsVolleyError(error);
			}
		});
	}

	public void likeAlbum(RequestListener listener, String storePk)
	{
		// With type null, the caller receives the raw JSONObject.
		send(Request.Method.POST, ConnectionManager.tokenizeURL(API + "like/" + storePk + "/"), null, null, listener);
	}

	public void unlikeAlbum(RequestListener listener, String storePk)
	{
		send(Request.Method.POST, ConnectionManager.tokenizeURL(API + "unlike/" + storePk + "/"), null, null, listener);
	}

	public void followAuthor(RequestListener listener, String userPk)
	{
		send(Request.Method.POST, ConnectionManager.tokenizeURL(API + "follow/" + userPk + "/"), null, null, listener);
	}

	public void unfollowAuthor(RequestListener listener, String userPk)
	{
		send(Request.Method.POST, ConnectionManager.tokenizeURL(API + "unfollow/" + userPk + "/"), null, null, listener);
	}

	/**
	 * Gives a DescriptionResponse (the game's link and author).
	 */
	public void getDescriptionFromServer(RequestListener listener, String storePk)
	{
		send(Request.Method.GET, ConnectionManager.tokenizeURL(API + "description/" + storePk + "/"), null, DescriptionResponse.class, listener);
	}

	/**
	 * Sends the game's name, album id and content; gives the answer's JSONObject, whose "storePk" is the new one.
	 */
	public void uploadGame(RequestListener listener, Game game)
	{
		Map<String, String> params = new HashMap<String, String>();
		// A missing album or album id is sent as an empty string rather than left out.
		params.put("name", game.getAlbum() == null ? "" : game.getAlbum().getName());
		params.put("albumId", game.metaInfo.albumId == null ? "" : game.metaInfo.albumId);
		params.put("content", game.getAlbum() == null ? "" : game.getContentString());
		send(Request.Method.POST, ConnectionManager.tokenizeURL(API + "upload/"), params, null, listener);
	}

	public void editGame(Activity activity, Class<? extends GameCreatorActivity> creatorClass, Game game)
	{
		Intent intent = new Intent(activity, creatorClass);
		intent.putExtra(GameCreatorActivity.GAME_PATH, game.getPath());
		activity.startActivity(intent);
	}

	void add(Request<?> request)
	{
		mQueue.add(request);
	}

	/**
	 * JSON with "result":"error" goes to onRequestFailed with its "message"; otherwise the body as
	 * type (a JSONObject when type is null) goes to onRequestSucceed.
	 */
	void send(int method, String url, final Map<String, String> params, final Class<?> type, final RequestListener listener)
	{
		// Volley reads getParams for POST bodies; the GET calls pass null.
		StringRequest request = new StringRequest(method, ConnectionManager.resolveUrl(url), new Response.Listener<String>()
		{
			@Override
			public void onResponse(String body)
			{
				Object result;
				try
				{
					JSONObject json = new JSONObject(body);
					// A missing message reaches onRequestFailed as an empty string, because
					// optString falls back to that.
					if ("error".equals(json.optString("result")))
					{
						listener.onRequestFailed(json.optString("message"));
						return;
					}
					// With a type given, the body is parsed twice, first as a JSONObject for the
					// error check and then by Gson, so a body that is not a JSON object, such as
					// an array, fails in the first parse.
					result = type == null ? json : new Gson().fromJson(body, type);
				}
				catch (Exception e)
				{
					// A parse error goes to onRequestFailed; String.valueOf turns a null exception
					// message into the text null.
					listener.onRequestFailed(String.valueOf(e.getMessage()));
					return;
				}
				// Called outside the try, so an exception thrown by the listener is not reported
				// back as a parse failure.
				listener.onRequestSucceed(result);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				listener.onRequestGetsVolleyError(error);
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				return params;
			}
		};
		// Caching is off, so every call reaches the server.
		request.setShouldCache(false);
		add(request);
	}
}
