/*
 * Static helpers used across the library: best results kept per game path in a private preferences
 * file, dp-to-pixel and screen-size checks read from the current resources, a plain alert, two
 * network checks, and unpacking of a zip stream into a freshly emptied folder. None of the methods
 * keep state of their own beyond that preferences file, and each reads what it needs from the
 * Context it is given.
 */
package com.alvovan.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import com.alvovan.lib.server.ConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils
{
	/**
	 * Name of the preferences file whose keys are game paths and whose values are best results.
	 */
	private static final String BEST_RESULTS = "best_results";

	public static int bestResultForGame(Context context, String gamePath)
	{
		// A path with no stored value reads as 0.
		return context.getSharedPreferences(BEST_RESULTS, Context.MODE_PRIVATE).getInt(gamePath, 0);
	}

	public static void setBestResultForGame(Context context, String gamePath, int result)
	{
		// commit writes synchronously on the calling thread and its boolean result is ignored; the
		// value replaces whatever was stored, with no comparison against the old best here.
		context.getSharedPreferences(BEST_RESULTS, Context.MODE_PRIVATE).edit().putInt(gamePath, result).commit();
	}

	public static float convertDpToPixel(float dp, Context context)
	{
		// Scales by the display density: 10 dp at a density of 2.0 gives 20 px. The result stays a
		// float for the caller to round.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * The navigation bar's height in pixels, 0 when the system names none.
	 */
	public static int getNavBarHeight(Context context)
	{
		// getIdentifier gives 0 when the platform has no dimension of that name, and the next line
		// turns that into 0 pixels.
		int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	private static int screenSize(Context context)
	{
		// The mask keeps only the size bits packed into screenLayout, so each check below compares
		// one size bucket; a small or normal screen passes neither.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isLargeScreen(Context context)
	{
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isExtraLargeScreen(Context context)
	{
		return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static void showInfoAlert(String message, Activity activity)
	{
		// With a null listener the OK button only dismisses the dialog.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static boolean isNetworkAvailable(Context context)
	{
		return ConnectionManager.isConnectedToInternet(context);
	}

	public static boolean isDeviceOnMobile(Context context)
	{
		// getActiveNetworkInfo returns null when no network is active, which the null check turns
		// into false; a network that is present but not connected also gives false.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Unpacks a game archive into the folder, which is made anew. Entries may not leave the folder.
	 */
	public static void unzip(InputStream source, File folder) throws IOException
	{
		// Emptying first keeps files from an earlier unpack out of the new one; deleteRecursively
		// also removes the folder itself, hence the mkdirs that follows.
		deleteRecursively(folder);
		folder.mkdirs();
		ZipInputStream zip = new ZipInputStream(source);
		try
		{
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zip.getNextEntry()) != null)
			{
				File file = new File(folder, entry.getName());
				// Canonical paths resolve '..' parts, so an entry such as ../x lands outside
				// folder and fails the prefix test. The trailing separator stops a sibling such as
				// folder2 from matching as a prefix of folder.
				if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
				{
					throw new IOException("Bad entry " + entry.getName());
				}
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// An archive may hold no separate entries for directories, so the parents of each
				// file are made here as well.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int read;
				// read gives -1 at the end of the current entry, which ends this loop and lets
				// getNextEntry move on to the next entry.
				while ((read = zip.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
				out.close();
			}
		}
		finally
		{
			// Closing the ZipInputStream also closes the source stream it wraps.
			zip.close();
		}
	}

	public static void deleteRecursively(File file)
	{
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// there. delete then removes the file or the now-empty directory, and its boolean result
		// is ignored.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
