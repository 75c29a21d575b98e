/*
 * Stand-in for the game's server (www.store-host.example, www.games-portal.example and the download
 * host), which is not part of this code. JDK HttpServer on 127.0.0.1 and a free port, in-memory
 * state, plain JSON computed from what it is sent. Point the app at it with the system property
 * "alvovan.server.base" = start()'s answer.
 * Seeded users: user@example.com / secret (user_pk "7", token "token-7", author of every game) and
 * player@example.com / secret (user_pk "8", token "token-8"). Calls of a user carry ?token=.
 * Test hooks: addNews(json of one item), setFailing(true) (every answer is a 500),
 * getPostedResults() (the forms POSTed to /store/api/results/). Pages for WebViews: /games/profile/<pk>
 * and /news/... answer a line of HTML.
 */
package com.alvovan.stubs.server;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer
{
	private static final String PORTAL = "https://www.games-portal.example";
	private static final byte[] PICTURE = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOwqr5KEmIY1TCqYfhqAADbVooQwpxUpAAAAABJRU5ErkJggg==");

	private static class Person
	{
		String email, password, pk, token, firstName, lastName;
		final Set<String> likes = new HashSet<String>(), follows = new HashSet<String>();
	}

	private static class Entry
	{
		String albumId, authorId, archive, relatedTo;
	}

	private final File archivesDir;
	private final List<Person> users = new ArrayList<Person>();
	private final Map<String, Entry> games = new LinkedHashMap<String, Entry>();
	private final List<String> news = new ArrayList<String>();
	private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	private boolean failing;
	private int nextPk = 301;
	private HttpServer server;

	public GameServer(File archivesDir)
	{
		this.archivesDir = archivesDir;
		addUser("user@example.com", "7", "Ann", "Author");
		addUser("player@example.com", "8", "Ben", "Player");
		addGame("101", "1", "regular.ttb", null);
		addGame("102", "2", "challenge.ttb", null);
		addGame("201", "11", "regular.ttb", "1");
		addGame("202", "12", "challenge.ttb", "1");
	}

	private void addUser(String email, String pk, String firstName, String lastName)
	{
		Person p = new Person();
		p.email = email;
		p.password = "secret";
		p.pk = pk;
		p.token = "token-" + pk;
		p.firstName = firstName;
		p.lastName = lastName;
		users.add(p);
	}

	private Entry addGame(String storePk, String albumId, String archive, String relatedTo)
	{
		Entry e = new Entry();
		e.albumId = albumId;
		e.authorId = "7";
		e.archive = archive;
		e.relatedTo = relatedTo;
		games.put(storePk, e);
		return e;
	}

	/** Starts on a free port and answers the base URL, e.g. http://127.0.0.1:40123. */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized void addNews(String json)
	{
		news.add(json);
	}

	public synchronized void setFailing(boolean failing)
	{
		this.failing = failing;
	}

	public synchronized List<Map<String, String>> getPostedResults()
	{
		return new ArrayList<Map<String, String>>(results);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		q.putAll(form(new String(read(ex.getRequestBody()), "UTF-8")));
		String[] parts = path.split("/");
		Entry game = parts.length > 2 ? games.get(parts[parts.length - 1].replace(".ttb", "")) : null;
		File archive = game != null && game.archive != null ? new File(archivesDir, game.archive) : null;
		if (failing)
		{
			send(ex, 500, "{\"result\":\"error\",\"message\":\"server failure\"}".getBytes("UTF-8"), "application/json");
		}
		else if (path.startsWith("/games/profile/") || path.startsWith("/news/"))
		{
			send(ex, 200, ("<html><body>Page " + path + "</body></html>").getBytes("UTF-8"), "text/html");
		}
		else if (path.startsWith("/games/") && path.endsWith(".ttb") && archive != null && archive.exists())
		{
			send(ex, 200, Files.readAllBytes(archive.toPath()), "application/zip");
		}
		else if (path.startsWith("/media/users/"))
		{
			send(ex, 200, PICTURE, "image/png");
		}
		else if (path.startsWith("/store/api/") && parts.length > 3)
		{
			Object answer = api(parts[3], parts.length > 4 ? parts[4] : null, q);
			String json = answer instanceof String ? (String) answer : new GsonBuilder().serializeNulls().create().toJson(answer);
			send(ex, answer == null ? 404 : 200, json.getBytes("UTF-8"), "application/json; charset=utf-8");
		}
		else
		{
			send(ex, 404, "not found".getBytes("UTF-8"), "text/plain");
		}
	}

	private Object api(String call, String arg, Map<String, String> q)
	{
		Person me = null;
		for (Person p : users)
		{
			me = p.token.equals(q.get("token")) ? p : me;
		}
		Entry game = games.get(arg);
		Map<String, Object> ok = new LinkedHashMap<String, Object>();
		ok.put("result", "success");
		switch (call)
		{
			case "news":
				return "{\"data\":[" + String.join(",", news) + "]}";
			case "login":
				for (Person p : users)
				{
					if (p.email.equalsIgnoreCase(q.get("email")) && p.password.equals(q.get("password")))
					{
						ok.put("user_pk", p.pk);
						ok.put("token", p.token);
						return ok;
					}
				}
				return error("Wrong e-mail or password");
			case "results":
				results.add(q);
				return ok;
			case "related":
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				for (Map.Entry<String, Entry> e : games.entrySet())
				{
					if (arg != null && arg.equals(e.getValue().relatedTo))
					{
						Map<String, Object> item = new LinkedHashMap<String, Object>();
						item.put("storePk", e.getKey());
						item.put("albumId", e.getValue().albumId);
						item.put("productId", "p" + e.getKey());
						item.put("filePath", "https://download.games-portal.example/games/" + e.getKey() + ".ttb");
						item.put("authorId", e.getValue().authorId);
						data.add(item);
					}
				}
				ok.remove("result");
				ok.put("data", data);
				ok.put("news_url", null);
				return ok;
			case "author":
				if (game == null)
				{
					return error("Unknown game");
				}
				ok.putAll(author(game.authorId, me));
				return ok;
			case "description":
				if (game == null)
				{
					return error("Unknown game");
				}
				Map<String, Object> description = new LinkedHashMap<String, Object>();
				description.put("link", PORTAL + "/games/" + arg + "/");
				description.put("author", author(game.authorId, me));
				ok.put("data", description);
				return ok;
		}
		if (me == null)
		{
			return error("Login required");
		}
		switch (call)
		{
			case "profile":
				ok.put("user_pk", me.pk);
				ok.put("likedAlbums", me.likes);
				return ok;
			case "like":
			case "unlike":
				if (game == null)
				{
					return error("Unknown game");
				}
				if (call.equals("like"))
				{
					me.likes.add(arg);
				}
				else
				{
					me.likes.remove(arg);
				}
				return ok;
			case "follow":
				me.follows.add(arg);
				return ok;
			case "unfollow":
				me.follows.remove(arg);
				return ok;
			case "usergamedata":
				if (game == null)
				{
					return error("Unknown game");
				}
				ok.put("isAuthorFollowed", me.follows.contains(game.authorId));
				return ok;
			case "upload":
				String storePk = String.valueOf(nextPk++);
				addGame(storePk, q.get("albumId"), null, null).authorId = me.pk;
				ok.put("storePk", storePk);
				return ok;
		}
		return null;
	}

	private Map<String, Object> author(String pk, Person me)
	{
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		for (Person p : users)
		{
			if (p.pk.equals(pk))
			{
				a.put("firstName", p.firstName);
				a.put("lastName", p.lastName);
				a.put("picture", PORTAL + "/media/users/" + pk + ".png");
				a.put("userPk", pk);
				a.put("isFollowed", me != null && me.follows.contains(pk));
			}
		}
		return a;
	}

	private static Map<String, Object> error(String message)
	{
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("result", "error");
		e.put("message", message);
		return e;
	}

	private static Map<String, String> form(String s) throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&"))
		{
			int i = pair.indexOf('=');
			map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
