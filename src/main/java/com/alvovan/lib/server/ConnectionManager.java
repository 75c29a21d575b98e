package com.alvovan.lib.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.postresults.handlers.PostGameResultHandler;
import com.alvovan.lib.repository.model.Account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Static helpers for talking to the server. Every URL goes through resolveUrl, so the system
 * property "alvovan.server.base" (e.g. http://127.0.0.1:5555) points the app at another server.
 */
public class ConnectionManager
{
	public static final String SERVER_BASE_PROPERTY = "alvovan.server.base";
	public static final String RESULTS_URL = "https://www.store-host.example/store/api/results/";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Replaces scheme, host and port of an absolute URL with the base setting; unset leaves it as it is.
	 */
	public static String resolveUrl(String url)
	{
		String base = System.getProperty(SERVER_BASE_PROPERTY);
		int hostStart = url == null ? -1 : url.indexOf("://");
		if (base == null || base.isEmpty() || hostStart < 0)
		{
			return url;
		}
		int pathStart = url.indexOf('/', hostStart + 3);
		return base.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	/**
	 * Blocking form POST. Returns the body, or null on any failure or a status other than 2xx.
	 */
	public static String performPostTo(String url, HashMap<String, String> data)
	{
		return perform("POST", url, data);
	}

	/**
	 * Blocking GET. Returns the body, or null on any failure or a status other than 2xx.
	 */
	public static String performGetTo(String url)
	{
		return perform("GET", url, null);
	}

	private static String perform(String method, String url, HashMap<String, String> data)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (method.equals("POST"))
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(encodeForm(data).getBytes("UTF-8"));
				out.close();
			}
			return readBody(connection);
		}
		catch (Exception e)
		{
			Log.e("ConnectionManager", method + " " + url + " failed: " + e);
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static String readBody(HttpURLConnection connection) throws IOException
	{
		if (connection.getResponseCode() / 100 != 2)
		{
			return null;
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	private static String encodeForm(Map<String, String> data) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		if (data != null)
		{
			for (Map.Entry<String, String> e : data.entrySet())
			{
				if (sb.length() > 0)
				{
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Queues the result of a played store game and posts the queue when online. The unresolved URL is
	 * kept, so results queued before a restart go to the server of the next start.
	 */
	public static void gamePlayedWithPK(String pk, String content, String scoreString, Context context)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("report", scoreString);
		data.put("pk", pk);
		data.put("content", content);
		PostGameResultHandler.putResult(new PostGameResultHandler.ResultEntity(RESULTS_URL, data));
		if (isConnectedToInternet(context))
		{
			PostGameResultHandler.postResults();
		}
	}

	public static boolean isConnectedToInternet(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Appends the logged-in user's token as the "token" query parameter; logged out, the URL is unchanged.
	 */
	public static String tokenizeURL(String url)
	{
		Account account = LoginManager.getInstance() == null ? null : LoginManager.getInstance().getCurrentAccount();
		if (account == null || account.getToken() == null)
		{
			return url;
		}
		return appendParam(url, "token", account.getToken());
	}

	/**
	 * The URL resolved to the server setting, with the app's platform and OS version.
	 */
	public static String addNecesaryParamsToURL(String url)
	{
		return resolveUrl(appendParam(appendParam(url, "platform", "android"), "version", String.valueOf(Build.VERSION.SDK_INT)));
	}

	private static String appendParam(String url, String key, String value)
	{
		try
		{
			return url + (url.contains("?") ? "&" : "?") + key + "=" + URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return url;
		}
	}

	/**
	 * A client with its own connection manager, so the builder does not make an SSL socket factory
	 * (android's own org.apache.http.conn.ssl classes clash with httpclient's).
	 */
	public static HttpClient getNewHttpClient()
	{
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config).build();
	}
}
