/*
 * A stand-in for the list-sync server the app talks to (tasks.HttpRequests), written from the
 * app's client code (HttpRequests, SyncManager, SyncParser, RevisionManager, AccountActivity,
 * DataBanners, BannerManager and the tasks). It keeps accounts (Basic auth "login:pin"), devices
 * with their push tokens, news subscriptions, each account's unique items and the lists, merged
 * field by field by vector clocks, in memory. Event banners, promo codes and ad settings come from
 * a small JSON data file read at start and again by load() (see server-data.json).
 *
 * On its own: java -cp <classes>:<minimal-json.jar> stubserver.SyncServer [port] [data file]
 */
package stubserver;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class SyncServer {

	private static final Pattern PIN_PATTERN = Pattern.compile("\\d{4}");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}");
	/** A list or an item the server does not know yet must bring these fields (else 422). */
	private static final String[] NEW_LIST_FIELDS = {"name", "emails"};
	private static final String[] NEW_ITEM_FIELDS = {"title"};

	/** One synced attribute: its value, when and by which device sequences it was changed. */
	private static final class Field {
		JsonValue value;
		JsonValue changedAt;
		final Map<String, Integer> clocks = new TreeMap<>();
		int revision;
	}

	private static class Entity {
		final Map<String, Field> fields = new LinkedHashMap<>();
	}

	private static final class SyncList extends Entity {
		final Map<String, Entity> items = new LinkedHashMap<>();
		/** E-mails that were taken off the list, with the revision that took them off. */
		final Map<String, Integer> leftAt = new HashMap<>();
		int revision;
	}

	private static final class Account {
		String login, pin, email;
		boolean subscribed;
		boolean busy;
		final Map<String, Entity> uniqueItems = new LinkedHashMap<>();
		int uniqueRevision = 1;
	}

	private static final class Device {
		String login;
		String token;
		JsonObject info;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	/** The data file's banners, promo codes and ads; load() reads the file again while running. */
	private volatile JsonObject data;

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, SyncList> lists = new LinkedHashMap<>();
	private final Map<String, Device> devices = new HashMap<>();
	private final Set<String> subscribers = new HashSet<>();
	/** The last revision given out; every PUT that changes something takes the next one. */
	private int revision = 1;

	private SyncServer(int port, JsonObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** port 0 takes a free port; a null dataFile means no banners, promo codes or ads. */
	public static SyncServer start(int port, String dataFile) {
		try {
			SyncServer syncServer = new SyncServer(port, read(dataFile));
			syncServer.server.start();
			return syncServer;
		} catch (IOException e) {
			throw new IllegalStateException("SyncServer could not start: " + e, e);
		}
	}

	/** Reads the data file again (its banners, promo codes or ads were changed); null means none. */
	public void load(String dataFile) {
		try {
			data = read(dataFile);
		} catch (IOException e) {
			throw new IllegalStateException("SyncServer could not read " + dataFile + ": " + e, e);
		}
	}

	private static JsonObject read(String dataFile) throws IOException {
		return dataFile == null ? new JsonObject()
				: Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).asObject();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SyncServer syncServer = start(port, args.length > 1 ? args[1] : null);
		System.out.println("SyncServer listening on http://localhost:" + syncServer.getPort());
	}

	// region Requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex);
			Account account = authorize(ex);

			if (path.equals("/bauth") && method.equals("GET")) {
				if (account == null) unauthorized(ex);
				else send(ex, 200, Json.object().add("email", account.email));
			} else if (path.startsWith("/bauth/") && method.equals("DELETE")) {
				if (account == null) unauthorized(ex);
				else {
					logout(account, path.substring("/bauth/".length()));
					send(ex, 204, null);
				}
			} else if (path.equals("/user/exists") && method.equals("GET")) {
				boolean exists;
				synchronized (this) {
					exists = accounts.containsKey(query.getOrDefault("login", ""));
				}
				send(ex, exists ? 200 : 404, Json.object().add("exists", exists));
			} else if (path.equals("/user") && method.equals("POST")) {
				register(ex, Json.parse(body(ex)).asObject());
			} else if (path.equals("/device") && method.equals("POST")) {
				if (account == null && ex.getRequestHeaders().containsKey("Authorization")) unauthorized(ex);
				else {
					saveDevice(account, Json.parse(body(ex)).asObject());
					send(ex, 201, Json.object().add("result", "ok"));
				}
			} else if (path.equals("/subscribe") && method.equals("PUT")) {
				subscribe(ex, account, Json.parse(body(ex)).asObject().getString("email", "").trim());
			} else if (path.equals("/subscribtion") && method.equals("GET")) {
				if (account == null) unauthorized(ex);
				else {
					boolean subscribed;
					synchronized (this) {
						subscribed = account.subscribed || subscribers.contains(account.email);
					}
					send(ex, 200, Json.value(subscribed));
				}
			} else if (path.equals("/sync/v2.0") && (method.equals("GET") || method.equals("PUT"))) {
				if (account == null) unauthorized(ex);
				else sync(ex, account, query);
			} else if (path.equals("/banners") && method.equals("GET")) {
				JsonObject config = bannersConfig();
				send(ex, config.isEmpty() ? 204 : 200, config.isEmpty() ? null : config);
			} else if (path.startsWith("/banners/") && method.equals("GET")) {
				JsonObject banner = bannerBody(path.substring("/banners/".length()));
				send(ex, banner == null ? 404 : 200, banner == null ? error("unknown banner") : banner);
			} else if (path.equals("/promo") && method.equals("GET")) {
				JsonValue enabled = section("promo").get(query.getOrDefault("code", ""));
				send(ex, enabled == null ? 404 : 200, Json.object().add("enabled", enabled != null && enabled.asBoolean()));
			} else if (path.equals("/ad") && method.equals("GET")) {
				JsonObject ad = section("ad");
				send(ex, 200, ad.isEmpty() ? Json.object().add("enabled", false) : ad);
			} else {
				send(ex, 404, error("no such resource"));
			}
		} catch (RuntimeException e) {
			// a body that is not the JSON the client builds
			send(ex, 400, error(String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	/** The account named by the Basic auth header, or null when there is none or the PIN is wrong. */
	private synchronized Account authorize(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) return null;
		String loginPin;
		try {
			loginPin = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = loginPin.indexOf(':');
		if (colon < 0) return null;
		Account account = accounts.get(loginPin.substring(0, colon));
		return account != null && account.pin.equals(loginPin.substring(colon + 1)) ? account : null;
	}

	private void register(HttpExchange ex, JsonObject body) throws IOException {
		String login = body.getString("login", "").trim();
		String pin = body.getString("pin", "").trim();
		String email = body.getString("email", "").trim();
		JsonObject errors = new JsonObject();
		synchronized (this) {
			if (login.isEmpty()) errors.add("login", Json.array("can't be blank"));
			else if (accounts.containsKey(login)) errors.add("login", Json.array("has already been taken"));
			if (!PIN_PATTERN.matcher(pin).matches()) errors.add("pin", Json.array("must be 4 digits"));
			if (!EMAIL_PATTERN.matcher(email).matches()) errors.add("email", Json.array("is invalid"));
			else if (emailTaken(email)) errors.add("email", Json.array("has already been taken"));
			if (errors.isEmpty()) {
				Account account = new Account();
				account.login = login;
				account.pin = pin;
				account.email = email;
				account.subscribed = body.getBoolean("subscribed", false);
				accounts.put(login, account);
			}
		}
		if (errors.isEmpty()) send(ex, 201, Json.object().add("email", email));
		else send(ex, 422, Json.object().add("errors", errors));
	}

	private boolean emailTaken(String email) {
		for (Account account : accounts.values()) {
			if (account.email.equals(email)) return true;
		}
		return false;
	}

	/** Drops the push token of the device; the device no longer belongs to the account. */
	private synchronized void logout(Account account, String clientId) {
		Device device = devices.get(clientId);
		if (device != null && account.login.equals(device.login)) {
			device.login = null;
			device.token = null;
		}
	}

	private synchronized void saveDevice(Account account, JsonObject body) {
		String clientId = body.getString("client_id", "");
		if (clientId.isEmpty()) throw new IllegalArgumentException("client_id is missing");
		Device device = devices.computeIfAbsent(clientId, id -> new Device());
		device.login = account == null ? null : account.login;
		device.token = body.getString("token", null);
		device.info = body;
	}

	private void subscribe(HttpExchange ex, Account account, String email) throws IOException {
		if (!EMAIL_PATTERN.matcher(email).matches()) {
			send(ex, 422, Json.object().add("errors", Json.object().add("email", Json.array("is invalid"))));
			return;
		}
		synchronized (this) {
			subscribers.add(email);
			if (account != null) account.subscribed = true;
		}
		send(ex, 200, Json.object().add("email", email).add("subscribed", true));
	}

	/** One sync of an account at a time: a second GET or PUT while one is handled gets 423. */
	private void sync(HttpExchange ex, Account account, Map<String, String> query) throws IOException {
		boolean busy;
		synchronized (account) {
			busy = account.busy;
			account.busy = true;
		}
		if (busy) {
			send(ex, 423, error("another sync of this account is in progress"));
			return;
		}
		try {
			if (ex.getRequestMethod().equals("GET")) {
				JsonObject changes;
				synchronized (this) {
					changes = changes(account, query);
				}
				send(ex, 200, changes);
			} else {
				JsonObject body = Json.parse(body(ex)).asObject();
				int code;
				synchronized (this) {
					code = merge(account, body);
				}
				send(ex, code, code == 201 ? Json.object().add("result", "ok") : error("unknown list or item without its fields"));
			}
		} finally {
			synchronized (account) {
				account.busy = false;
			}
		}
	}

	// endregion

	// region Sync

	/**
	 * What changed since the revisions the client sent: its unique items, and the lists whose
	 * "emails" hold the account's e-mail (or that dropped it after the client's revision, so the
	 * client learns it was taken off). A client revision above the server's gets everything, forced.
	 * A list goes with all its own fields, since the client drops the items of a list without fields.
	 */
	private JsonObject changes(Account account, Map<String, String> query) {
		int since = toInt(query.get("revision"));
		boolean force = since > account.uniqueRevision;
		JsonObject entities = new JsonObject();
		for (Map.Entry<String, Entity> entry : account.uniqueItems.entrySet()) {
			JsonObject fields = fieldsSince(entry.getValue(), force ? 0 : since);
			if (!fields.isEmpty()) entities.add(entry.getKey(), Json.object().add("fields", fields));
		}
		JsonObject uniqueItems = Json.object().add("force", force).add("revision", account.uniqueRevision)
				.add("entities", entities);

		JsonObject listsOut = new JsonObject();
		for (Map.Entry<String, SyncList> entry : lists.entrySet()) {
			SyncList list = entry.getValue();
			String known = query.get("revision_" + entry.getKey());
			int listSince = toInt(known);
			boolean member = isMember(list, account.email);
			Integer left = list.leftAt.get(account.email);
			if (!member && (known == null || left == null || left <= listSince)) continue;
			boolean listForce = member && listSince > list.revision;
			if (!listForce && list.revision <= listSince) continue;
			JsonObject items = new JsonObject();
			if (member) {
				for (Map.Entry<String, Entity> item : list.items.entrySet()) {
					JsonObject fields = fieldsSince(item.getValue(), listForce ? 0 : listSince);
					if (!fields.isEmpty()) items.add(item.getKey(), Json.object().add("fields", fields));
				}
			}
			listsOut.add(entry.getKey(), Json.object().add("force", listForce).add("revision", list.revision)
					.add("fields", fieldsSince(list, 0)).add("items", items));
		}
		return Json.object().add("email", account.email).add("time", System.currentTimeMillis() / 1000.0)
				.add("unique_items", uniqueItems).add("lists", listsOut);
	}

	private static JsonObject fieldsSince(Entity entity, int since) {
		JsonObject fields = new JsonObject();
		for (Map.Entry<String, Field> entry : entity.fields.entrySet()) {
			Field field = entry.getValue();
			if (field.revision <= since) continue;
			JsonObject clocks = new JsonObject();
			for (Map.Entry<String, Integer> clock : field.clocks.entrySet()) {
				clocks.add(clock.getKey(), clock.getValue().intValue());
			}
			fields.add(entry.getKey(), Json.object().add("value", field.value).add("changed_at", field.changedAt)
					.add("clocks", clocks));
		}
		return fields;
	}

	/**
	 * Merges a PUT body (SyncParser.parseForPut) into the store and answers its status: 422, with
	 * nothing merged, when a list or item the server does not know comes without its fields (the
	 * client then sends everything); else 201. Lists of other accounts are skipped.
	 */
	private int merge(Account account, JsonObject body) {
		JsonObject inLists = object(body, "lists");
		for (JsonObject.Member entry : inLists) {
			SyncList list = lists.get(entry.getName());
			JsonObject inList = entry.getValue().asObject();
			if (list == null && !hasFields(inList, NEW_LIST_FIELDS)) return 422;
			if (list != null && !isMember(list, account.email)) continue;
			for (JsonObject.Member item : object(inList, "items")) {
				boolean known = list != null && list.items.containsKey(item.getName());
				if (!known && !hasFields(item.getValue().asObject(), NEW_ITEM_FIELDS)) return 422;
			}
		}

		int next = revision + 1;
		boolean changed = false;
		for (JsonObject.Member entry : object(object(body, "unique_items"), "entities")) {
			if (entry.getName().isEmpty()) continue;
			Entity unique = account.uniqueItems.computeIfAbsent(entry.getName(), name -> new Entity());
			if (mergeFields(unique, object(entry.getValue().asObject(), "fields"), next)) {
				account.uniqueRevision = next;
				changed = true;
			}
		}
		for (JsonObject.Member entry : inLists) {
			SyncList list = lists.get(entry.getName());
			if (list == null) lists.put(entry.getName(), list = new SyncList());
			else if (!isMember(list, account.email)) continue;
			JsonObject inList = entry.getValue().asObject();
			Set<String> before = emails(list);
			boolean listChanged = mergeFields(list, object(inList, "fields"), next);
			for (JsonObject.Member item : object(inList, "items")) {
				Entity entity = list.items.computeIfAbsent(item.getName(), name -> new Entity());
				listChanged |= mergeFields(entity, object(item.getValue().asObject(), "fields"), next);
			}
			if (listChanged) {
				list.revision = next;
				changed = true;
				Set<String> after = emails(list);
				for (String email : before) {
					if (!after.contains(email)) list.leftAt.put(email, next);
				}
				list.leftAt.keySet().removeAll(after);
			}
		}
		if (changed) revision = next;
		return 201;
	}

	private static boolean mergeFields(Entity entity, JsonObject fields, int next) {
		boolean changed = false;
		for (JsonObject.Member field : fields) {
			changed |= mergeField(entity, field.getName(), field.getValue().asObject(), next);
		}
		return changed;
	}

	/**
	 * The incoming field wins when its clock is newer; when the clocks are concurrent the later
	 * changed_at wins. Either way the stored clock keeps each device's highest sequence. Returns
	 * whether anything was stored.
	 */
	private static boolean mergeField(Entity entity, String name, JsonObject in, int next) {
		JsonValue value = in.get("value");
		JsonValue changedAt = in.get("changed_at");
		if (value == null || changedAt == null) throw new IllegalArgumentException("field " + name + " needs value and changed_at");
		JsonObject clocks = object(in, "clocks");
		Field field = entity.fields.get(name);
		boolean isNew = field == null;
		if (isNew) entity.fields.put(name, field = new Field());

		boolean theirs = false, ours = false;
		for (JsonObject.Member clock : clocks) {
			if (clock.getValue().asInt() > field.clocks.getOrDefault(clock.getName(), 0)) theirs = true;
		}
		for (Map.Entry<String, Integer> clock : field.clocks.entrySet()) {
			if (clock.getValue() > clocks.getInt(clock.getKey(), 0)) ours = true;
		}
		if (!isNew && !theirs) return false;
		if (isNew || !ours || changedAt.asDouble() > field.changedAt.asDouble()) {
			field.value = value;
			field.changedAt = changedAt;
		}
		for (JsonObject.Member clock : clocks) {
			field.clocks.merge(clock.getName(), clock.getValue().asInt(), Math::max);
		}
		field.revision = next;
		return true;
	}

	private static boolean hasFields(JsonObject entity, String[] names) {
		JsonObject fields = object(entity, "fields");
		for (String name : names) {
			if (fields.get(name) == null) return false;
		}
		return true;
	}

	private static Set<String> emails(SyncList list) {
		Set<String> emails = new HashSet<>();
		Field field = list.fields.get("emails");
		if (field != null && field.value.isArray()) {
			for (JsonValue email : field.value.asArray()) {
				if (email.isString()) emails.add(email.asString());
			}
		}
		return emails;
	}

	private static boolean isMember(SyncList list, String email) {
		return emails(list).contains(email);
	}

	// endregion

	// region Banners (from the data file)

	/** {id: {priority, periods, show_once, after_install}}: each banner of the data file but its text. */
	private JsonObject bannersConfig() {
		JsonObject config = new JsonObject();
		for (JsonObject.Member banner : section("banners")) {
			JsonObject settings = new JsonObject();
			for (JsonObject.Member setting : banner.getValue().asObject()) {
				if (!setting.getName().equals("title") && !setting.getName().equals("body")) {
					settings.add(setting.getName(), setting.getValue());
				}
			}
			config.add(banner.getName(), settings);
		}
		return config;
	}

	/** {id: {title, body}}, or null for an unknown banner. */
	private JsonObject bannerBody(String id) {
		JsonValue banner = section("banners").get(id);
		if (banner == null) return null;
		JsonObject text = Json.object().add("title", banner.asObject().getString("title", ""))
				.add("body", banner.asObject().getString("body", ""));
		return Json.object().add(id, text);
	}

	private JsonObject section(String name) {
		return object(data, name);
	}

	// endregion

	// region Helpers

	private static JsonObject object(JsonObject parent, String name) {
		JsonValue value = parent.get(name);
		return value != null && value.isObject() ? value.asObject() : new JsonObject();
	}

	private static int toInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getQuery();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return query;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static JsonObject error(String message) {
		return Json.object().add("error", message);
	}

	private static void unauthorized(HttpExchange ex) throws IOException {
		send(ex, 401, error("wrong login or PIN"));
	}

	private static void send(HttpExchange ex, int code, JsonValue body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// endregion
}
