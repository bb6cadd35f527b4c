// Stands in for the app's web portal (the server at common.utils.Utils.SERVICE_URL): an in-memory
// HTTP server answering the calls of components/BKCClient from what it was sent, and relaying
// game messages to the GCM stand-in.
package portal;

import com.ixbevia.knight.chess.common.ELOGame;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.common.utils.ELORating;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.codehaus.jackson.map.ObjectMapper;

public class PortalServer {

	// Portal status served by GET /settings.
	public static volatile boolean online = true;
	public static volatile String infoMessage = "Welcome to the chess portal.";

	/**
	 * The GCM stand-in's push: takes a registration id and the message data, and answers false when
	 * no app in this JVM holds that id. Such messages are kept for takeMessages.
	 */
	public static volatile BiPredicate<String, Map<String, String>> push;

	private static final List<String> USER_FIELDS = Arrays.asList("username", "password", "name", "gender", "country", "city",
			"about", "picture", "facebookId", "facebookToken", "facebookTokenExpiration", "gcmId", "rating", "gamesPlayed");
	private static final List<String> GAME_FIELDS = Arrays.asList("key", "category", "pgn", "fen", "description", "player1",
			"player2", "result");
	private static final List<String> RESULTS = Arrays.asList("1-0", "0-1", "1/2-1/2");
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Object lock = new Object();

	private static HttpServer server;
	private static long started;
	// keyed by the user name in lower case, in order of registration
	private static Map<String, Map<String, Object>> users;
	// last published activity per user name in lower case
	private static Map<String, Map<String, Object>> activities;
	// newest first
	private static List<Map<String, Object>> games;
	// messages for registration ids outside this JVM
	private static Map<String, List<String>> messages;

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("Portal stand-in listening on port " + server.getAddress().getPort());
	}

	public static void start() throws IOException {
		start(80);
	}

	// Starts an empty portal, replacing one already running.
	public static synchronized void start(int port) throws IOException {
		stop();
		synchronized (lock) {
			users = new LinkedHashMap<String, Map<String, Object>>();
			activities = new HashMap<String, Map<String, Object>>();
			games = new ArrayList<Map<String, Object>>();
			messages = new HashMap<String, List<String>>();
			started = System.currentTimeMillis();
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", PortalServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Returns and forgets the Base64 payloads (serialized ChessCommands) sent to a registration id
	 * that no app in this JVM holds, e.g. a second player played over HTTP by a test.
	 */
	public static List<String> takeMessages(String regId) {
		synchronized (lock) {
			List<String> list = messages.remove(regId);
			return list != null ? list : new ArrayList<String>();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (lock) {
				route(ex);
			}
		} catch (Exception e) {
			send(ex, 500, null, new byte[0]);
		}
	}

	private static void route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = query(ex.getRequestURI().getQuery());
		if (method.equals("GET") && path.equals("/settings")) {
			Map<String, Object> settings = result(true, null);
			settings.put("timestamp", started);
			settings.put("online", online);
			settings.put("infoMessage", infoMessage);
			json(ex, settings);
		} else if (method.equals("POST") && path.equals("/users2")) {
			login(ex);
		} else if (method.equals("PUT") && path.equals("/users2/new")) {
			register(ex);
		} else if (method.equals("GET") && path.startsWith("/users2/")) {
			String username = path.substring("/users2/".length());
			Map<String, Object> user = users.get(lower(username));
			Map<String, Object> reply;
			if (user != null) {
				reply = publicUser(user);
				reply.put("success", true);
			} else {
				// the app needs the name back even when nobody has it
				reply = result(false, "There is no user " + username + ".");
				reply.put("username", username);
			}
			json(ex, reply);
		} else if (method.equals("PUT") && path.equals("/users3/update")) {
			update(ex);
		} else if (method.equals("POST") && path.equals("/gcm")) {
			Map<String, Object> body = body(ex);
			Map<String, Object> user = users.get(lower((String) body.get("username")));
			if (user != null) {
				user.put("gcmId", body.get("gcmId"));
			}
			json(ex, user != null);
		} else if (method.equals("GET") && path.equals("/gcm")) {
			json(ex, gcmUsers());
		} else if (method.equals("PUT") && path.equals("/gcmmessages")) {
			Map<String, Object> body = body(ex);
			String data = (String) body.get("base64String");
			for (Object id : (List<?>) body.get("registrationIds")) {
				BiPredicate<String, Map<String, String>> device = push;
				if (device == null || !device.test((String) id, Collections.singletonMap("bkcdata", data))) {
					messages.computeIfAbsent((String) id, k -> new ArrayList<String>()).add(data);
				}
			}
			json(ex, true);
		} else if (method.equals("GET") && path.startsWith("/pictures/")) {
			Map<String, Object> user = users.get(lower(path.substring("/pictures/".length())));
			String picture = user != null ? (String) user.get("picture") : null;
			send(ex, 200, "text/plain", picture != null ? picture.getBytes(StandardCharsets.ISO_8859_1) : new byte[0]);
		} else if (method.equals("GET") && path.equals("/highscore")) {
			List<Map<String, Object>> ranked = new ArrayList<Map<String, Object>>(users.values());
			ranked.sort(Comparator.comparing((Map<String, Object> u) -> ((Number) u.get("rating")).doubleValue()).reversed());
			List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> user : page(ranked, query)) {
				page.add(publicUser(user));
			}
			json(ex, page);
		} else if (method.equals("PUT") && path.equals("/activities/New")) {
			Map<String, Object> body = body(ex);
			activities.put(lower((String) body.get("username")), body);
			json(ex, true);
		} else if (method.equals("PUT") && path.equals("/games/New")) {
			publishGame(ex);
		} else if (method.equals("GET") && path.equals("/games")) {
			String category = query.get("pgnFile");
			String user = query.get("user");
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> game : games) {
				// a user's own list also holds the games he played
				if (category.equals(game.get("category"))
						|| (user != null && (user.equals(game.get("player1")) || user.equals(game.get("player2"))))) {
					found.add(game);
				}
			}
			json(ex, page(found, query));
		} else if (method.equals("GET") && path.equals("/categories")) {
			Map<String, Long> counts = new TreeMap<String, Long>();
			for (Map<String, Object> game : games) {
				String category = (String) game.get("category");
				if (category != null && !category.equals("Chess Cloud") && !category.startsWith("MyGames-")) {
					counts.merge(category, 1L, Long::sum);
				}
			}
			List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
			for (Map.Entry<String, Long> entry : counts.entrySet()) {
				Map<String, Object> category = new LinkedHashMap<String, Object>();
				category.put("key", entry.getKey());
				category.put("gamesCount", entry.getValue());
				categories.add(category);
			}
			json(ex, categories);
		} else {
			send(ex, 404, null, new byte[0]);
		}
	}

	// Basic auth names a user (password checked) or a Facebook id (its token can't be checked here).
	private static void login(HttpExchange ex) throws IOException {
		Map<String, Object> body = body(ex);
		String header = ex.getRequestHeaders().getFirst("Authorization");
		String[] credentials = null;
		if (header != null && header.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
			credentials = decoded.split(":", 2);
		}
		Map<String, Object> user = credentials != null ? users.get(lower(credentials[0])) : null;
		if (user != null) {
			if (!credentials[1].equals(user.get("password"))) {
				send(ex, 401, null, new byte[0]);
				return;
			}
		} else if (credentials != null && credentials.length == 2 && !credentials[1].isEmpty()
				&& (user = facebookUser(credentials[0])) != null) {
			user.put("facebookToken", credentials[1]);
			if (body.get("facebookTokenExpiration") != null) {
				user.put("facebookTokenExpiration", body.get("facebookTokenExpiration"));
			}
		} else if (body.get("facebookId") != null) {
			// a Facebook user without an account: the app opens the registration
			json(ex, result(false, "There is no account for this Facebook user yet."));
			return;
		} else {
			send(ex, 401, null, new byte[0]);
			return;
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>(user);
		reply.put("success", true);
		json(ex, reply);
	}

	private static void register(HttpExchange ex) throws IOException {
		Map<String, Object> body = body(ex);
		String username = (String) body.get("username");
		if (users.containsKey(lower(username))) {
			json(ex, result(false, "The user name " + username + " is already taken."));
			return;
		}
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		for (String field : USER_FIELDS) {
			user.put(field, body.get(field));
		}
		user.put("rating", 1200.0);
		user.put("gamesPlayed", 0);
		users.put(lower(username), user);
		Map<String, Object> reply = result(true, "Welcome, " + username + ", you are registered.");
		reply.put("username", username);
		json(ex, reply);
	}

	// Null fields keep what is stored; the account is named by the user name alone.
	private static void update(HttpExchange ex) throws IOException {
		Map<String, Object> body = body(ex);
		String username = (String) body.get("username");
		Map<String, Object> user = users.get(lower(username));
		if (user == null) {
			json(ex, result(false, "There is no user " + username + "."));
			return;
		}
		for (String field : Arrays.asList("password", "name", "gender", "country", "city", "about", "picture")) {
			if (body.get(field) != null) {
				user.put(field, body.get(field));
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>(user);
		reply.putAll(result(true, "Your profile is updated."));
		json(ex, reply);
	}

	// Users who can be invited: those with a GCM id who have not signed out.
	private static List<Map<String, Object>> gcmUsers() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Map<String, Object>> entry : users.entrySet()) {
			Map<String, Object> user = entry.getValue();
			Map<String, Object> last = activities.get(entry.getKey());
			String activity = last != null ? (String) last.get("activity") : "UNKNOWN_ACTIVITY";
			if (user.get("gcmId") != null && !"SIGN_OUT".equals(activity)) {
				Map<String, Object> gcmUser = new LinkedHashMap<String, Object>();
				for (String field : Arrays.asList("username", "rating", "gamesPlayed", "gender", "gcmId")) {
					gcmUser.put(field, user.get(field));
				}
				gcmUser.put("activity", activity);
				gcmUser.put("details", last != null ? last.get("details") : null);
				list.add(gcmUser);
			}
		}
		return list;
	}

	// Both cloud players publish the same game under one key: it is stored and rated once.
	private static void publishGame(HttpExchange ex) throws IOException {
		Map<String, Object> body = body(ex);
		Map<String, Object> game = new LinkedHashMap<String, Object>();
		for (String field : GAME_FIELDS) {
			game.put(field, body.get(field));
		}
		if (game.get("key") == null) {
			game.put("key", UUID.randomUUID().toString());
		}
		boolean known = false;
		for (Map<String, Object> other : games) {
			known |= game.get("key").equals(other.get("key"));
		}
		if (!known) {
			games.add(0, game);
			rate(game);
		}
		Map<String, Object> reply = result(true, null);
		reply.put("key", game.get("key"));
		json(ex, reply);
	}

	// player1 is white; games against the engine or unregistered names are not rated.
	private static void rate(Map<String, Object> game) {
		Map<String, Object> white = users.get(lower((String) game.get("player1")));
		Map<String, Object> black = users.get(lower((String) game.get("player2")));
		if (white == null || black == null || white == black || !RESULTS.contains(game.get("result"))) {
			return;
		}
		ELOGame eloGame = new ELOGame();
		eloGame.setUser1(eloUser(white));
		eloGame.setUser2(eloUser(black));
		eloGame.setResult((String) game.get("result"));
		ELORating.adjustRaitings(eloGame);
		white.put("rating", eloGame.getUser1().getRating());
		white.put("gamesPlayed", eloGame.getUser1().getGamesPlayed() + 1);
		black.put("rating", eloGame.getUser2().getRating());
		black.put("gamesPlayed", eloGame.getUser2().getGamesPlayed() + 1);
	}

	private static User eloUser(Map<String, Object> user) {
		User eloUser = new User();
		eloUser.setRating(((Number) user.get("rating")).doubleValue());
		eloUser.setGamesPlayed(((Number) user.get("gamesPlayed")).intValue());
		return eloUser;
	}

	private static Map<String, Object> facebookUser(String facebookId) {
		for (Map<String, Object> user : users.values()) {
			if (facebookId.equals(user.get("facebookId"))) {
				return user;
			}
		}
		return null;
	}

	// What anyone may see of a user.
	private static Map<String, Object> publicUser(Map<String, Object> user) {
		Map<String, Object> view = new LinkedHashMap<String, Object>(user);
		view.remove("password");
		view.remove("facebookToken");
		view.remove("facebookTokenExpiration");
		return view;
	}

	private static <T> List<T> page(List<T> list, Map<String, String> query) {
		int pageSize = Integer.parseInt(query.get("pageSize"));
		int from = Math.min(list.size(), Integer.parseInt(query.get("page")) * pageSize);
		return list.subList(from, Math.min(list.size(), from + pageSize));
	}

	private static Map<String, Object> result(boolean success, String message) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("success", success);
		result.put("message", message);
		return result;
	}

	private static String lower(String name) {
		return name != null ? name.toLowerCase(Locale.ROOT) : null;
	}

	// The query as decoded by URI: '+' stays '+', as the app leaves it unescaped in values.
	private static Map<String, String> query(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
		}
		return map;
	}

	// The app sends JSON in ISO-8859-1 (StringEntity's default).
	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, Object> map = text.isEmpty() ? null : mapper.readValue(text, Map.class);
		return map != null ? map : new HashMap<String, Object>();
	}

	private static void json(HttpExchange ex, Object value) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(value));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}
}
