package com.alvovan.lib.utils.youtube;

import android.content.Context;

import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Where a video's file is served: the server's videos path, by id and quality.
 */
public class YoutubeUtils
{
	private static final String VIDEOS_URL = "https://www.games-portal.example/videos/";
	// itag-like qualities: 18 = mp4 360p, 22 = mp4 720p
	public static final int QUALITY_LOW = 18;
	public static final int QUALITY_HIGH = 22;

	/**
	 * High quality on large screens off mobile data, else low.
	 */
	public static int getYoutubeQuality(Context context)
	{
		boolean large = Utils.isLargeScreen(context) || Utils.isExtraLargeScreen(context);
		return large && !Utils.isDeviceOnMobile(context) ? QUALITY_HIGH : QUALITY_LOW;
	}

	/**
	 * fallback lets the server answer with the low quality when the asked one is missing.
	 */
	public static String calculateYouTubeUrl(int quality, boolean fallback, String videoId) throws IOException
	{
		if (videoId == null || videoId.length() == 0)
		{
			throw new IOException("no video id");
		}
		String url = VIDEOS_URL + URLEncoder.encode(videoId, "UTF-8") + ".mp4?quality=" + quality + (fallback ? "&fallback=" + QUALITY_LOW : "");
		return ConnectionManager.resolveUrl(url);
	}
}
