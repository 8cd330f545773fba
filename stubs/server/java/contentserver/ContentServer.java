// Stand-in for the content server: a small HTTP server on localhost answering the app's API from a catalog file.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Paths: /api/... (see APIClientRetrofitInterface), /media/&lt;file&gt;, /images/.../&lt;file&gt;, /pages/&lt;file&gt;;
 * offline downloads come from the signed HTTPS URLs of {@link SignedDownloads}.
 * The catalog (stubs/server/catalog/catalog.json) is held as JSON and may be changed by tests through
 * {@link #catalog()}; "{base}" in its strings stands for this server's URL. Users, tokens, playlists,
 * comments and play logs live in memory.
 */
public final class ContentServer {
	public static final File DEFAULT_CATALOG_DIR = new File("stubs/server/catalog");

	private final File catalogDir;
	private final JsonObject catalog;
	private final Map<String, JsonObject> tokens = new HashMap<>();
	private final Map<String, Map<String, List<Integer>>> playlistsByUid = new HashMap<>();
	private final List<JsonElement> playLogs = new ArrayList<>();
	/** Store purchase tokens already applied, with the uid of the account they went to. */
	private final Map<String, String> receiptOwners = new HashMap<>();
	private final SignedDownloads downloads;
	private HttpServer server;
	private String baseUrl;

	public ContentServer() throws IOException {
		this(DEFAULT_CATALOG_DIR);
	}

	public ContentServer(File catalogDir) throws IOException {
		this.catalogDir = catalogDir;
		this.catalog = JsonParser.parseString(new String(Files.readAllBytes(new File(catalogDir, "catalog.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		this.downloads = new SignedDownloads(new File(catalogDir, "media"));
	}

	/** Starts on the given port (0 = any free port) and returns the API's base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		downloads.start();
		baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
		return getApiUrl();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		downloads.stop();
	}

	public String getApiUrl() {
		return baseUrl + "api/";
	}

	/** The catalog held by this server; changes show in the next answers. */
	public JsonObject catalog() {
		return catalog;
	}

	public synchronized List<JsonElement> getPlayLogs() {
		return new ArrayList<>(playLogs);
	}

	public static void main(String[] args) throws Exception {
		ContentServer contentServer = new ContentServer(args.length > 1 ? new File(args[1]) : DEFAULT_CATALOG_DIR);
		System.out.println(contentServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	// ---- dispatch

	private static final class Answer {
		final int code;
		final byte[] body;
		final String type;

		Answer(int code, byte[] body, String type) {
			this.code = code;
			this.body = body;
			this.type = type;
		}
	}

	private static final class HttpError extends Exception {
		final int code;

		HttpError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			String path = exchange.getRequestURI().getRawPath();
			if (path.startsWith("/api/")) {
				JsonElement json;
				synchronized (this) {
					json = api(exchange.getRequestMethod(), path.substring("/api/".length()).split("/"), query(exchange), body(exchange), user(exchange));
				}
				answer = json == null ? new Answer(204, new byte[0], null) : new Answer(200, toJson(json), "application/json");
			} else if (path.startsWith("/media/") || path.startsWith("/images/") || path.startsWith("/pages/")) {
				answer = file(path);
			} else {
				throw new HttpError(404, "Not found.");
			}
		} catch (HttpError e) {
			JsonObject error = new JsonObject();
			error.addProperty("error", e.getMessage());
			answer = new Answer(e.code, toJson(error), "application/json");
		} catch (RuntimeException e) {
			JsonObject error = new JsonObject();
			error.addProperty("error", "Bad request.");
			answer = new Answer(400, toJson(error), "application/json");
		}
		if (answer.type != null) {
			exchange.getResponseHeaders().set("Content-Type", answer.type);
		}
		exchange.sendResponseHeaders(answer.code, answer.code == 204 ? -1 : answer.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer.body);
		}
	}

	private Answer file(String path) throws HttpError, IOException {
		String[] parts = path.split("/");
		String name = parts[parts.length - 1];
		File file = new File(new File(catalogDir, parts[1]), name);
		if (name.startsWith(".") || !file.isFile()) {
			throw new HttpError(404, "Not found.");
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
		return new Answer(200, Files.readAllBytes(file.toPath()), type);
	}

	private JsonElement api(String method, String[] p, Map<String, String> query, JsonObject body, JsonObject user) throws HttpError {
		if (p.length == 3 && p[0].equals("artists") && p[1].equals("name")) {
			return artist(p[2]);
		}
		// The second segment of an item path is its id (or name): "artists/*/albums", "playlists/*"
		boolean itemPath = p.length > 1 && (p[0].equals("artists") || p[0].equals("playlists") || p[0].equals("tracks") || p[0].equals("posts") || p[0].equals("comments"));
		String route = method + " " + p[0] + (p.length > 1 ? "/" + (itemPath ? "*" : p[1]) : "") + (p.length > 2 ? "/" + p[2] : "");
		switch (route) {
			case "GET version":
				return object("version", catalog.get("version"));
			case "POST auth/signup":
				return signUp(body);
			case "POST auth/login":
				return logIn(body);
			case "GET user":
				return object("user", profile(required(user)));
			case "GET user/freetracks":
				return object("tracks", freeTracks(required(user)));
			case "GET artists/*":
				return artist(p[1]);
			case "GET artists/*/bundles":
				return object("bundles", p.length > 3 && p[3].equals("iap") ? paidBundles(artist(p[1])) : forArtist("bundles", artist(p[1])));
			case "GET artists/*/albums":
				return object("albums", forArtist("albums", artist(p[1])));
			case "GET artists/*/videos": {
				JsonObject library = object("videos", forArtist("videos", artist(p[1])));
				library.add("collections", forArtist("collections", artist(p[1])));
				return library;
			}
			case "GET artists/*/categories":
				return object("categories", forArtist("categories", artist(p[1])));
			case "GET artists/*/vipposts":
				return page("items", forArtist("vipPosts", artist(p[1])), query);
			case "GET artists/*/socialposts":
				return page("items", forArtist("socialPosts", artist(p[1])), query);
			case "GET playlists/*":
				return playlist(required(user), p[1]);
			case "PUT playlists/*/tracks":
			case "DELETE playlists/*/tracks":
				return changePlaylist(required(user), p[1], find("tracks", id(p[3])), method.equals("PUT"));
			case "GET tracks/*/download": {
				JsonObject track = find("tracks", id(p[1]));
				checkAccess(user, track);
				return object("url", new com.google.gson.JsonPrimitive(downloads.sign(string(track, "file"))));
			}
			case "GET tracks/*/playback": {
				JsonObject track = find("tracks", id(p[1]));
				checkAccess(user, track);
				JsonObject settings = object("url", new com.google.gson.JsonPrimitive(baseUrl + "media/" + string(track, "file")));
				settings.addProperty("reportPlayLogs", user != null);
				return settings;
			}
			case "POST playlogs":
				required(user);
				playLogs.addAll(toList(body.getAsJsonArray("logs")));
				return null;
			case "GET posts/*/stream": {
				JsonObject post = post(id(p[1]));
				if (query.get("artistId") == null || !post.get("artistId").getAsString().equals(query.get("artistId")) || !"supapass".equals(string(post, "source"))) {
					throw new HttpError(404, "No such video.");
				}
				checkAccess(user, post);
				return object("url", new com.google.gson.JsonPrimitive(baseUrl + "media/" + string(post, "file")));
			}
			case "GET posts/*/comments":
				post(id(p[1]));
				return page("comments", comments(id(p[1]), 0), query);
			case "GET comments/*/comments": {
				JsonObject parent = find("comments", id(p[1]));
				return page("comments", comments(parent.get("nid").getAsInt(), parent.get("id").getAsInt()), query);
			}
			case "POST posts/*/comments":
				return addComment(required(user), post(id(p[1])).get("id").getAsInt(), null, body);
			case "POST comments/*/comments": {
				JsonObject parent = find("comments", id(p[1]));
				return addComment(required(user), parent.get("nid").getAsInt(), parent, body);
			}
			case "POST user/iap/receipts":
				return object("user", validateReceipts(required(user), body));
			default:
				break;
		}
		throw new HttpError(404, "Not found.");
	}

	// ---- users

	private JsonElement signUp(JsonObject request) throws HttpError {
		String email = string(request, "email");
		String password = string(request, "password");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new HttpError(400, "Please enter a valid email address.");
		}
		if (password == null || password.length() < 6) {
			throw new HttpError(400, "Your password must have at least 6 characters.");
		}
		if (userByEmail(email) != null) {
			throw new HttpError(409, "An account with this email already exists.");
		}
		JsonObject tickboxes = request.has("userAgreementTickboxes") && request.get("userAgreementTickboxes").isJsonObject() ? request.getAsJsonObject("userAgreementTickboxes") : null;
		if (tickboxes == null || !tickboxes.has("supapassEulaAgreed") || !tickboxes.get("supapassEulaAgreed").getAsBoolean()) {
			JsonObject answer = new JsonObject();
			answer.addProperty("userAgreementsRequired", true);
			return answer;
		}
		JsonObject user = new JsonObject();
		user.addProperty("uid", UUID.randomUUID().toString());
		user.addProperty("id", 11 + catalog.getAsJsonArray("users").size());
		user.addProperty("email", email);
		user.addProperty("password", password);
		user.add("channelSubscriptions", catalog.get("defaultChannelSubscriptions").deepCopy());
		user.add("bundleSubscriptions", new JsonArray());
		catalog.getAsJsonArray("users").add(user);
		return authAnswer(user);
	}

	private JsonElement logIn(JsonObject request) throws HttpError {
		JsonObject user = userByEmail(string(request, "email"));
		if (user == null || !string(user, "password").equals(string(request, "password"))) {
			throw new HttpError(401, "Incorrect email or password.");
		}
		return authAnswer(user);
	}

	private JsonObject authAnswer(JsonObject user) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		JsonObject answer = new JsonObject();
		answer.addProperty("authKey", token);
		answer.add("user", profile(user));
		answer.addProperty("userAgreementsRequired", false);
		return answer;
	}

	private JsonObject userByEmail(String email) {
		for (JsonElement user : catalog.getAsJsonArray("users")) {
			if (string(user.getAsJsonObject(), "email").equalsIgnoreCase(email == null ? "" : email)) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject user(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? tokens.get(header.substring("Bearer ".length())) : null;
	}

	private static JsonObject required(JsonObject user) throws HttpError {
		if (user == null) {
			throw new HttpError(401, "Please log in.");
		}
		return user;
	}

	private JsonObject profile(JsonObject user) {
		JsonObject profile = new JsonObject();
		for (String key : new String[]{"uid", "id", "imageUrl", "channelSubscriptions", "bundleSubscriptions"}) {
			if (user.has(key)) {
				profile.add(key, user.get(key).deepCopy());
			}
		}
		return profile;
	}

	/** Free tracks need no subscription, bundles open to everyone or to signed-in users likewise. */
	private void checkAccess(JsonObject user, JsonObject item) throws HttpError {
		if (item.has("isFreeTier") && item.get("isFreeTier").getAsBoolean()) {
			return;
		}
		int artistId = artistIdOf(item);
		for (JsonElement name : item.has("bundleUniqueNames") ? item.getAsJsonArray("bundleUniqueNames") : new JsonArray()) {
			JsonObject bundle = bundle(artistId, name.getAsString());
			if (bundle != null && ("ANONYMOUS".equals(string(bundle, "accessTypeCode")) || (user != null && "REGISTERED".equals(string(bundle, "accessTypeCode"))))) {
				return;
			}
			if (user != null) {
				for (JsonElement subscription : user.getAsJsonArray("bundleSubscriptions")) {
					JsonObject s = subscription.getAsJsonObject();
					if (s.get("artistId").getAsInt() == artistId && name.getAsString().equals(string(s, "bundleUniqueName")) && "ACTIVE".equals(string(s, "status"))) {
						return;
					}
				}
			}
		}
		throw new HttpError(451, "No valid subscription.");
	}

	private JsonObject validateReceipts(JsonObject user, JsonObject request) throws HttpError {
		int artistId = request.get("artistId").getAsInt();
		boolean accepted = false;
		for (JsonElement receipt : request.getAsJsonArray("receipts")) {
			JsonObject purchase = JsonParser.parseString(string(receipt.getAsJsonObject(), "originalJson")).getAsJsonObject();
			String productId = string(purchase, "productId");
			String purchaseToken = string(purchase, "purchaseToken");
			// a store purchase applies to one account only
			if (purchaseToken == null || !receiptOwners.getOrDefault(purchaseToken, string(user, "uid")).equals(string(user, "uid"))) {
				continue;
			}
			for (JsonElement bundle : forArtist("bundles", artist(String.valueOf(artistId)))) {
				for (JsonElement plan : bundle.getAsJsonObject().getAsJsonArray("plans")) {
					if (productId != null && productId.equals(string(plan.getAsJsonObject(), "sku")) && "ACTIVE".equals(string(plan.getAsJsonObject(), "status"))) {
						receiptOwners.put(purchaseToken, string(user, "uid"));
						JsonObject subscription = new JsonObject();
						subscription.addProperty("artistId", artistId);
						subscription.addProperty("bundleUniqueName", string(bundle.getAsJsonObject(), "uniqueName"));
						subscription.addProperty("status", "ACTIVE");
						user.getAsJsonArray("bundleSubscriptions").add(subscription);
						accepted = true;
					}
				}
			}
		}
		if (!accepted) {
			throw new HttpError(400, "Receipt not valid.");
		}
		return profile(user);
	}

	// ---- playlists and comments

	private List<Integer> playlistOf(JsonObject user, String name) {
		return playlistsByUid.computeIfAbsent(string(user, "uid"), uid -> new HashMap<>()).computeIfAbsent(name, n -> new ArrayList<>());
	}

	private JsonElement playlist(JsonObject user, String name) {
		JsonArray tracks = new JsonArray();
		for (Integer trackId : playlistOf(user, name)) {
			JsonObject entry = new JsonObject();
			entry.addProperty("trackId", trackId);
			tracks.add(entry);
		}
		JsonObject answer = object("tracks", tracks);
		answer.addProperty("name", name);
		return answer;
	}

	private JsonElement changePlaylist(JsonObject user, String name, JsonObject track, boolean add) throws HttpError {
		List<Integer> trackIds = playlistOf(user, name);
		Integer trackId = track.get("id").getAsInt();
		if (add && trackIds.contains(trackId)) {
			throw new HttpError(409, "Track already in playlist.");
		}
		if (!add && !trackIds.contains(trackId)) {
			throw new HttpError(404, "Track not in playlist.");
		}
		if (add) {
			trackIds.add(trackId);
		} else {
			trackIds.remove(trackId);
		}
		return new JsonObject();
	}

	/** A VIP post, or a video of the Video tab, which is a post under its own id too. */
	private JsonObject post(int id) throws HttpError {
		return has("videos", id) ? find("videos", id) : find("vipPosts", id);
	}

	private JsonArray comments(int postId, int parentId) {
		JsonArray result = new JsonArray();
		for (JsonElement comment : catalog.getAsJsonArray("comments")) {
			if (comment.getAsJsonObject().get("nid").getAsInt() == postId && comment.getAsJsonObject().get("pid").getAsInt() == parentId) {
				result.add(comment);
			}
		}
		return result;
	}

	private JsonElement addComment(JsonObject user, int postId, JsonObject parent, JsonObject request) throws HttpError {
		String text = string(request, "comment");
		if (text == null || text.trim().isEmpty()) {
			throw new HttpError(400, "A comment needs some text.");
		}
		int id = 1;
		for (JsonElement comment : catalog.getAsJsonArray("comments")) {
			id = Math.max(id, comment.getAsJsonObject().get("id").getAsInt() + 1);
		}
		JsonObject comment = new JsonObject();
		comment.addProperty("id", id);
		comment.addProperty("nid", postId);
		comment.addProperty("pid", parent == null ? 0 : parent.get("id").getAsInt());
		comment.addProperty("uid", user.get("id").getAsInt());
		comment.addProperty("username", string(user, "email").split("@")[0]);
		comment.addProperty("content", text);
		comment.addProperty("children", 0);
		comment.addProperty("created", System.currentTimeMillis() / 1000);
		catalog.getAsJsonArray("comments").add(comment);
		if (parent != null) {
			parent.addProperty("children", parent.get("children").getAsInt() + 1);
		}
		return comment;
	}

	// ---- catalog

	private JsonObject artist(String idOrName) throws HttpError {
		for (JsonElement artist : catalog.getAsJsonArray("artists")) {
			JsonObject a = artist.getAsJsonObject();
			if (a.get("id").getAsString().equals(idOrName) || idOrName.equals(string(a, "cleanName"))) {
				return a;
			}
		}
		throw new HttpError(404, "No such artist.");
	}

	private boolean has(String list, int id) {
		for (JsonElement item : catalog.getAsJsonArray(list)) {
			if (item.getAsJsonObject().get("id").getAsInt() == id) {
				return true;
			}
		}
		return false;
	}

	private JsonObject find(String list, int id) throws HttpError {
		for (JsonElement item : catalog.getAsJsonArray(list)) {
			if (item.getAsJsonObject().get("id").getAsInt() == id) {
				return item.getAsJsonObject();
			}
		}
		throw new HttpError(404, "Not found.");
	}

	private JsonArray forArtist(String list, JsonObject artist) {
		JsonArray result = new JsonArray();
		for (JsonElement item : catalog.getAsJsonArray(list)) {
			if (item.getAsJsonObject().get("artistId").getAsInt() == artist.get("id").getAsInt()) {
				result.add(list.equals("albums") ? albumWithTracks(item.getAsJsonObject()) : item);
			}
		}
		return result;
	}

	private JsonObject albumWithTracks(JsonObject album) {
		JsonObject result = album.deepCopy();
		JsonArray tracks = new JsonArray();
		for (JsonElement track : catalog.getAsJsonArray("tracks")) {
			if (track.getAsJsonObject().get("albumId").getAsInt() == album.get("id").getAsInt()) {
				tracks.add(track);
			}
		}
		result.add("tracks", tracks);
		return result;
	}

	private JsonArray paidBundles(JsonObject artist) {
		JsonArray result = new JsonArray();
		for (JsonElement bundle : forArtist("bundles", artist)) {
			if ("PAID".equals(string(bundle.getAsJsonObject(), "accessTypeCode"))) {
				result.add(bundle);
			}
		}
		return result;
	}

	private JsonObject bundle(int artistId, String uniqueName) {
		for (JsonElement bundle : catalog.getAsJsonArray("bundles")) {
			JsonObject b = bundle.getAsJsonObject();
			if (b.get("artistId").getAsInt() == artistId && uniqueName.equals(string(b, "uniqueName"))) {
				return b;
			}
		}
		return null;
	}

	private int artistIdOf(JsonObject item) throws HttpError {
		if (item.has("artistId")) {
			return item.get("artistId").getAsInt();
		}
		return find("albums", item.get("albumId").getAsInt()).get("artistId").getAsInt();
	}

	private JsonArray freeTracks(JsonObject user) throws HttpError {
		JsonArray result = new JsonArray();
		for (JsonElement element : catalog.getAsJsonArray("tracks")) {
			JsonObject track = element.getAsJsonObject();
			JsonObject album = find("albums", track.get("albumId").getAsInt());
			if (track.get("isFreeTier").getAsBoolean() && toList(user.getAsJsonArray("channelSubscriptions")).contains(album.get("artistId"))) {
				JsonObject freeTrack = new JsonObject();
				freeTrack.add("id", track.get("id"));
				freeTrack.add("trackName", track.get("name"));
				freeTrack.add("artistName", track.get("artistName"));
				freeTrack.add("albumImageURLString", album.get("imageURLString"));
				result.add(freeTrack);
			}
		}
		return result;
	}

	private static JsonObject page(String key, JsonArray items, Map<String, String> query) {
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
		JsonArray pageItems = new JsonArray();
		for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
			pageItems.add(items.get(i));
		}
		JsonObject pagination = new JsonObject();
		pagination.add("current", window(offset, limit));
		pagination.add("next", window(offset + limit, limit));
		JsonObject answer = object(key, pageItems);
		answer.add("pagination", pagination);
		return answer;
	}

	private static JsonObject window(int offset, int limit) {
		JsonObject window = new JsonObject();
		window.addProperty("offset", offset);
		window.addProperty("limit", limit);
		return window;
	}

	// ---- helpers

	private static JsonObject object(String key, JsonElement value) {
		JsonObject object = new JsonObject();
		object.add(key, value);
		return object;
	}

	private static String string(JsonObject object, String key) {
		return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
	}

	private static int id(String value) throws HttpError {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new HttpError(404, "Not found.");
		}
	}

	private static List<JsonElement> toList(JsonArray array) {
		List<JsonElement> list = new ArrayList<>();
		array.forEach(list::add);
		return list;
	}

	private byte[] toJson(JsonElement json) {
		return new Gson().toJson(json).replace("{base}", baseUrl).getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			if (text.isEmpty()) {
				return new JsonObject();
			}
			JsonElement json = JsonParser.parseString(text);
			return json.isJsonObject() ? json.getAsJsonObject() : object("logs", json);
		}
	}
}
