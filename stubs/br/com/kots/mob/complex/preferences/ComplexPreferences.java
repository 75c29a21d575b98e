package br.com.kots.mob.complex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Stand-in for the ComplexPreferences library: objects kept as JSON (Gson) in SharedPreferences.
 * init(Context) is called once by the app's start.
 */
public class ComplexPreferences
{
	private static ComplexPreferences instance;
	private final SharedPreferences preferences;
	private final SharedPreferences.Editor editor;
	private final Gson gson = new Gson();

	private ComplexPreferences(Context context)
	{
		preferences = context.getSharedPreferences("complex_preferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static void init(Context context)
	{
		instance = new ComplexPreferences(context.getApplicationContext());
	}

	public static ComplexPreferences getInstance()
	{
		return instance;
	}

	public void putObject(String key, Object object)
	{
		editor.putString(key, gson.toJson(object));
	}

	public void commit()
	{
		editor.commit();
	}

	public <T> T getObject(String key, Class<T> type)
	{
		return getObject(key, (Type) type);
	}

	/**
	 * Null when nothing is stored under the key or it no longer reads as that type.
	 */
	public <T> T getObject(String key, Type type)
	{
		String json = preferences.getString(key, null);
		if (json == null)
		{
			return null;
		}
		try
		{
			return gson.fromJson(json, type);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
