/*
 * Stand-in for the courier app's sync server (de.mibelix.mec), which can't be had here.
 * It serves every call of MecServerAccessor, ParseComServer, LoginActivity, GPSTracker, GeoAdapter,
 * MyFragment and helper/Notification on 127.0.0.1 from in-memory state seeded from seed.json
 * (beside this file). Uploads are merged into that state and every reply is computed from it.
 * Start it in-process with SyncServer.start(port) and point MecServerAccessor.MEC_SERVER_URL_PROD
 * (and _DEV) at url(), or run main with an optional port (default 8080).
 */
package syncserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's form-encoded calls with JSON from one HttpServer context that routes by path.
 * The root path reports success and unknown paths get 404. /sync/login checks the password, and
 * every other call first resolves its username field as a session token or a username, or gets
 * 403. Requests run one at a time under the instance lock, which the read methods for tests also
 * take. Each change to an order stamps it with the next value of a shared revision counter, so
 * ordersNew and offersNew return orders newer than the client's lastSync or missing from its list,
 * plus the numbers it should drop. Uploaded History rows, deduplicated by their JSON text, drive
 * offers, hand-overs, self-dispatch and stop statuses.
 */
public class SyncServer {

	/** A courier account: login data, feature flags and the stable session token. */
	static class Courier {
		String username, password, name, mandant, token;
		int number;
		JsonObject flags;
	}

	/** An order: the item in the reply shape, its courier and a pending hand-over. */
	static class Ord {
		JsonObject item;
		String courier;
		long rev;
		String transferTo;
		int transferNo, transferStatus;
	}

	private static final Gson GSON = new Gson();
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** History codes that are a pickup, delivery or stop status (not scans, offers or hand-overs). */
	private static final Set<String> STATUS_CODES = new HashSet<>(Arrays.asList("9", "10", "20", "25", "30", "40",
			"80", "81", "83", "84", "85", "86", "87", "88", "89", "90", "91", "92", "93", "94", "104", "105"));
	private static final Set<String> PATHS = new HashSet<>(Arrays.asList("/sync/login", "/sync/passwordChange",
			"/sync/loginData", "/sync/getCourierTimeTracking", "/sync/ordersNew", "/sync/offersNew", "/sync/status",
			"/sync/rollkarten", "/sync/getPackages", "/sync/getPackagesForTransfer", "/sync/geo", "/sync/zip",
			"/sync/pushdevice"));
	private static final String[] ORDER_STRINGS = { "oovpuname1", "oovpuname2", "oovpustrasse", "oovpuhaus", "oovpuplz",
			"oovpuort", "oovputel", "oovpuzusatz", "oovpuhinweis", "oovpustatustime", "oovpustatusdatetime", "oovpodextern",
			"oovpustatusname", "oovdlname1", "oovdlname2", "oovdlstrasse", "oovdlhaus", "oovdlplz", "oovdlort", "oovdltel",
			"oovdlzusatz", "oovdlhinweis", "oovdlstatustime", "oovdlstatusname", "oovdlstatusdatetime", "oovfahrzg",
			"oovscheck", "oovinhalt", "oovmmkurier", "oovrgname1", "oovrgkdnr", "kdpavname", "kdpanname", "kdpatel",
			"kdpafunk", "oovparttext", "oovstrecke", "oovrefkst", "oovnachnwarew", "oovnachntransw", "oovrkinfo" };
	private static final String[] ORDER_NUMBERS = { "oovbar", "oovdlmadr", "omkbar", "pre_dispo", "kdpasex", "version",
			"oovbotepic", "oovbotedel", "oovcarrier", "oovnachnzart", "omksumkk", "omkhdbarprice", "omkmwstkk",
			"oovnachnware", "oovnachntrans" };

	private HttpServer http;
	private final Map<String, Courier> couriers = new LinkedHashMap<>();
	private final Map<String, Courier> tokens = new HashMap<>();
	private final Map<String, Ord> orders = new LinkedHashMap<>();
	private final List<JsonObject> rollkarten = new ArrayList<>();
	private final List<JsonObject> history = new ArrayList<>();
	private final Set<String> historySeen = new HashSet<>();
	private final Map<String, JsonObject> photos = new LinkedHashMap<>();
	private final Map<String, List<JsonObject>> boteStatus = new HashMap<>();
	private final Map<String, JsonObject> geo = new HashMap<>();
	private final Map<String, JsonObject> loginData = new HashMap<>();
	private final Map<String, Set<String>> pushDevices = new HashMap<>();
	private JsonObject lastZip;
	private long rev;

	// ------------------------------------------------------------------ start and stop

	public static SyncServer start(int port) throws IOException {
		SyncServer server = new SyncServer();
		server.load(readSeed());
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.setExecutor(null);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Sync stand-in listening on " + server.url());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	// ------------------------------------------------------------------ read methods for tests

	/** The History rows received for an order, in arrival order (duplicates dropped). */
	public synchronized List<JsonObject> history(String order) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject h : history)
			if (order.equals(str(h, "order")))
				list.add(h.deepCopy());
		return list;
	}

	/** The photos received for an order (Photo's order_uuid). */
	public synchronized List<JsonObject> photos(String order) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject p : photos.values())
			if (order.equals(str(p, "order_uuid")))
				list.add(p.deepCopy());
		return list;
	}

	/** The order as its courier would download it, plus "courier" (username or null), or null. */
	public synchronized JsonObject order(String order) {
		Ord o = orders.get(order);
		if (o == null)
			return null;
		JsonObject item = view(o, o.courier);
		item.addProperty("courier", o.courier);
		return item;
	}

	/** The username of the courier the order belongs to, or null when unassigned or unknown. */
	public synchronized String courierOf(String order) {
		Ord o = orders.get(order);
		return o == null ? null : o.courier;
	}

	/** The courier's last position from /sync/geo: {lat, lng, created}, or null. */
	public synchronized JsonObject lastGeo(String username) {
		JsonObject g = geo.get(username);
		return g == null ? null : g.deepCopy();
	}

	/** The last /sync/zip report: {username, zip, mode, longitude, latitude}, or null. */
	public synchronized JsonObject lastZip() {
		return lastZip == null ? null : lastZip.deepCopy();
	}

	/** The push tokens registered for the courier through /sync/pushdevice. */
	public synchronized Set<String> pushDevices(String username) {
		return new LinkedHashSet<>(pushDevices.getOrDefault(username, new LinkedHashSet<>()));
	}

	/** The courier status events (BoteStatus) received through /sync/status. */
	public synchronized List<JsonObject> boteStatus(String username) {
		return new ArrayList<>(boteStatus.getOrDefault(username, new ArrayList<>()));
	}

	/** The last /sync/loginData report: {version, lastLogin, android_version, device}, or null. */
	public synchronized JsonObject loginData(String username) {
		JsonObject l = loginData.get(username);
		return l == null ? null : l.deepCopy();
	}

	/** The session token that /sync/login hands out for the courier. */
	public synchronized String sessionToken(String username) {
		Courier c = couriers.get(username);
		return c == null ? null : c.token;
	}

	// ------------------------------------------------------------------ seed

	/** Reads seed.json from the class path or, failing that, from stubs/syncserver/ below the working directory. */
	private static String readSeed() throws IOException {
		try (InputStream in = SyncServer.class.getResourceAsStream("seed.json")) {
			if (in != null)
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return new String(Files.readAllBytes(Paths.get("stubs", "syncserver", "seed.json")), StandardCharsets.UTF_8);
	}

	/** Dates in the seed are written {d}, {d+1}, {d-2}: today plus that many days, as yyyy-MM-dd. */
	private void load(String seed) {
		Matcher m = Pattern.compile("\\{d([+-]\\d+)?\\}").matcher(seed);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).toString());
		m.appendTail(sb);
		JsonObject root = JsonParser.parseString(sb.toString()).getAsJsonObject();

		for (JsonElement e : root.getAsJsonArray("couriers")) {
			JsonObject o = e.getAsJsonObject();
			Courier c = new Courier();
			c.username = str(o, "username");
			c.password = str(o, "password");
			c.name = str(o, "name");
			c.mandant = c.username.split("-")[0];
			c.number = Integer.parseInt(c.username.split("-")[1]);
			c.token = "r:" + UUID.nameUUIDFromBytes(("session:" + c.username).getBytes(StandardCharsets.UTF_8));
			c.flags = o.getAsJsonObject("flags");
			fill(c.flags, "mandant_name", c.mandant, "phone", "", "gravatarId", "", "avatarUrl", "", "notices", true,
					"showrgposkk", true, "showrgposkk_sum", true, "showoffer", true, "editstatusdate", 0,
					"showoffertimeout", true, "showpusigning", true, "showsigning", true, "showbatchstatus", true,
					"showeditscheck", true, "showordertransfer", false, "simple_order_transfer", false,
					"display_no_price", false, "courier_time_tracking", false, "pu_scan_dispo", false,
					"address_scan_status", false, "status_config", "", "push", true, "dispo_map", false,
					"show_stop_districts", false, "past_sync_days", 7);
			couriers.put(c.username, c);
			tokens.put(c.token, c);
		}
		for (JsonElement e : root.getAsJsonArray("orders")) {
			JsonObject item = e.getAsJsonObject();
			Ord o = new Ord();
			o.courier = item.has("courier") ? str(item, "courier") : null;
			item.remove("courier");
			item.remove("_what");
			fillOrder(item);
			o.item = item;
			o.rev = ++rev;
			orders.put(str(item, "oovorder"), o);
		}
		for (JsonElement e : root.getAsJsonArray("rollkarten")) {
			JsonObject rk = e.getAsJsonObject();
			fill(rk, "package_id", 0, "package_ref", "", "tour", 1, "position", 1, "time_from", "08:00:00",
					"time_to", "17:00:00", "rk_date", str(rk, "date"));
			rollkarten.add(rk);
		}
	}

	/** Gives every key the app reads a value, so a seed only needs what differs from the defaults. */
	private static void fillOrder(JsonObject item) {
		String nr = str(item, "oovorder");
		String day = str(item, "oovpudate").substring(0, 10);
		for (String k : ORDER_STRINGS)
			fill(item, k, "");
		for (String k : ORDER_NUMBERS)
			fill(item, k, 0);
		fill(item, "uuid", "o-" + nr, "oovpuuuid", "pu-" + nr, "oovdluuid", "dl-" + nr, "oovpustatus", 1,
				"oovdlstatus", 1, "mdt_status", "new", "oovputimev", day + " 08:00:00", "oovputimb", day + " 12:00:00",
				"oovdltimev", day + " 12:00:00", "oovdltimeb", day + " 17:00:00", "oovdldate", day + " 00:00:00");
		for (String k : new String[] { "notices", "rgpos", "rgkpos", "pks", "delivers" })
			if (!item.has(k))
				item.add(k, new JsonArray());
		int i = 0;
		for (JsonElement e : item.getAsJsonArray("notices"))
			fill(e.getAsJsonObject(), "ornuuid", "n-" + nr + "-" + ++i, "ornnart", "dispo", "ornndate", day + " 07:30:00",
					"ornnpartner", "", "ornstatus", 10, "ornntxt", "", "ornnuser", "Disposition");
		i = 0;
		for (JsonElement e : item.getAsJsonArray("rgpos"))
			fill(e.getAsJsonObject(), "id", "vk-" + nr + "-" + ++i, "rgposnum", i, "rgposprodukt", 0, "rgpostextsc1", "",
					"rgpostextlg1", "", "rgpostyp", 0, "rgposaddsub", "+", "rgposvalue", 0, "rgposmwst", 19,
					"rgposfaktor", 1, "show_in_mec", 1);
		i = 0;
		for (JsonElement e : item.getAsJsonArray("rgkpos"))
			fill(e.getAsJsonObject(), "id", "kk-" + nr + "-" + ++i, "rgkposnum", i, "rgkposprodukt", 0,
					"rgkpostextsc1", "", "rgkpostextlg1", "", "rgkpostyp", 0, "rgkposaddsub", "+", "rgkposvalue", 0,
					"rgkposmwst", 19, "rgkposfaktor", 1);
		i = 0;
		for (JsonElement e : item.getAsJsonArray("delivers"))
			fill(e.getAsJsonObject(), "ooauuid", "a-" + nr + "-" + ++i, "ooadate", day, "ooahinweis", "", "ooakey", "",
					"ooaname1", "", "ooaname2", "", "ooaort", "", "ooaplz", "", "ooastrasse", "", "ooahaus", "",
					"ooatel", "", "ooatimev", "12:00:00", "ooatimeb", "17:00:00", "ooazusatz", "", "mdt_status", "new",
					"mdt_vorlaufzeit", "", "ooatype", 2, "ooarank", i, "ooatype2", 2, "ooastatus", 1,
					"ooastatusname", "", "ooastatustime", "", "ooastatusdatetime", "", "courier_or_station", 0);
		i = 0;
		for (JsonElement e : item.getAsJsonArray("pks")) {
			i++;
			fill(e.getAsJsonObject(), "id", nr + "-" + i, "oopsubkey", i, "oopgewicht", 0, "oopverpack", "",
					"oopinhalt", "", "oopwert", "", "oopwertc", "", "ooplang", 0, "oopbreit", 0, "oophoch", 0,
					"oopvolgew", 0, "oopsubpodext", "", "oopgoods", "", "oopgurtmass", "", "oopstdartikel", "",
					"oopkvolgew", "", "oopverpacklang", "", "pickup_address", str(item, "oovpuuuid"),
					"delivery_address", str(item, "oovdluuid"), "pu_scan_status", 0, "dl_scan_status", 0,
					"scan_subpodext", 0);
		}
	}

	// ------------------------------------------------------------------ HTTP

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/") || path.isEmpty()) {
				JsonObject ok = new JsonObject();
				ok.addProperty("success", true);
				reply(ex, 200, ok);
				return;
			}
			if (!PATHS.contains(path)) {
				reply(ex, 404, error(404, "unknown path " + path));
				return;
			}
			boolean iso = path.equals("/sync/login") || path.equals("/sync/passwordChange")
					|| path.equals("/sync/loginData") || path.equals("/sync/geo");
			Map<String, String> form = form(ex, iso ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			if (path.equals("/sync/login")) {
				reply(ex, 200, login(form));
				return;
			}
			Courier c = resolve(form.get("username"));
			if (c == null) {
				reply(ex, 403, error(209, "invalid session token"));
				return;
			}
			JsonObject r;
			switch (path) {
				case "/sync/passwordChange": r = passwordChange(c, form); break;
				case "/sync/loginData": r = loginData(c, form); break;
				case "/sync/getCourierTimeTracking": r = courierTimeTracking(c); break;
				case "/sync/ordersNew": r = ordersNew(c, form); break;
				case "/sync/offersNew": r = offersNew(c, form); break;
				case "/sync/status": r = status(c, form); break;
				case "/sync/rollkarten": r = rollkarten(c, form); break;
				case "/sync/getPackages": r = getPackages(c, form); break;
				case "/sync/getPackagesForTransfer": r = getPackagesForTransfer(c, form); break;
				case "/sync/geo": r = geo(c, form); break;
				case "/sync/zip": r = zip(c, form); break;
				default: r = pushdevice(c, form); break;
			}
			reply(ex, 200, r);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, error(500, String.valueOf(e)));
		}
	}

	/** Decodes the form body with the charset named in Content-Type, else with the one the app uses for that call. */
	private static Map<String, String> form(HttpExchange ex, Charset fallback) throws IOException {
		Charset cs = fallback;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null) {
			Matcher m = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
			if (m.find())
				cs = Charset.forName(m.group(1));
		}
		Map<String, String> map = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
			map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, JsonElement body) throws IOException {
		byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject error(int code, String message) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("error", message);
		return e;
	}

	private static JsonObject success(boolean ok) {
		JsonObject r = new JsonObject();
		r.addProperty("success", ok);
		return r;
	}

	/** The username field holds a session token from the sync adapters and a username elsewhere. */
	private Courier resolve(String username) {
		if (username == null)
			return null;
		Courier c = tokens.get(username);
		return c != null ? c : couriers.get(username);
	}

	// ------------------------------------------------------------------ endpoints

	private JsonObject login(Map<String, String> form) {
		Courier c = couriers.get(form.get("username"));
		if (c == null || !c.password.equals(form.get("password")))
			return success(false);
		JsonObject u = c.flags.deepCopy();
		u.addProperty("success", true);
		u.addProperty("sessionToken", c.token);
		u.addProperty("objectId", "u" + c.number);
		u.addProperty("username", c.username);
		u.addProperty("name", c.name);
		return u;
	}

	private JsonObject passwordChange(Courier c, Map<String, String> form) {
		if (!c.password.equals(form.get("oldpassword")) || form.getOrDefault("newpassword", "").isEmpty())
			return success(false);
		c.password = form.get("newpassword");
		return success(true);
	}

	private JsonObject loginData(Courier c, Map<String, String> form) {
		JsonObject l = new JsonObject();
		for (String k : new String[] { "version", "lastLogin", "android_version", "device" })
			l.addProperty(k, form.getOrDefault(k, ""));
		loginData.put(c.username, l);
		return success(true);
	}

	/** Today's courier status events, as uploaded through /sync/status. */
	private JsonObject courierTimeTracking(Courier c) {
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		JsonArray items = new JsonArray();
		for (JsonObject b : boteStatus.getOrDefault(c.username, new ArrayList<>())) {
			long time = b.has("time") ? b.get("time").getAsLong() : 0;
			if (time < midnight)
				continue;
			JsonObject i = new JsonObject();
			i.addProperty("oovbote", b.has("bote") ? str(b, "bote") : c.username);
			i.addProperty("tstamp", time / 1000);
			i.addProperty("statustext", str(b, "text"));
			i.addProperty("statuscode", str(b, "code"));
			i.addProperty("plz", str(b, "plz"));
			i.addProperty("latitude", str(b, "latitude"));
			i.addProperty("longitude", str(b, "longitude"));
			items.add(i);
		}
		JsonObject r = success(true);
		r.add("items", items);
		return r;
	}

	private JsonObject ordersNew(Courier c, Map<String, String> form) {
		applyUploads(c, form);
		for (JsonElement e : array(form.get("photos"))) {
			JsonObject p = e.getAsJsonObject();
			photos.put(p.has("uuid") ? str(p, "uuid") : UUID.randomUUID().toString(), p);
		}
		long since = number(form.get("lastSync"));
		Set<String> known = orderNumbers(form.get("allorders"));
		JsonArray items = new JsonArray();
		JsonArray todelete = new JsonArray();
		for (Ord o : orders.values())
			if (visible(o, c) && inWindow(o, c) && (o.rev > since || !known.contains(str(o.item, "oovorder"))))
				items.add(view(o, c.username));
		for (String nr : known) {
			Ord o = orders.get(nr);
			if (o == null || !visible(o, c)) {
				JsonObject d = new JsonObject();
				d.addProperty("oovorder", nr);
				todelete.add(d);
			}
		}
		JsonObject r = new JsonObject();
		r.add("items", items);
		r.add("todeleteNew", todelete);
		r.addProperty("lastSync", String.valueOf(rev));
		return r;
	}

	/** Open offers (pre_dispo 1) of the courier; offers no longer open for them go under toDelete. */
	private JsonObject offersNew(Courier c, Map<String, String> form) {
		long since = number(form.get("lastSync"));
		Set<String> known = orderNumbers(form.get("allOffers"));
		JsonArray items = new JsonArray();
		JsonArray todelete = new JsonArray();
		for (Ord o : orders.values())
			if (c.username.equals(o.courier) && preDispo(o) == 1 && inWindow(o, c)
					&& (o.rev > since || !known.contains(str(o.item, "oovorder"))))
				items.add(view(o, c.username));
		for (String nr : known) {
			Ord o = orders.get(nr);
			if (o == null || !c.username.equals(o.courier) || (preDispo(o) != 0 && preDispo(o) != 1)) {
				JsonObject d = new JsonObject();
				d.addProperty("oovorder", nr);
				todelete.add(d);
			}
		}
		JsonObject r = new JsonObject();
		r.add("items", items);
		r.add("toDelete", todelete);
		r.addProperty("lastSync", String.valueOf(rev));
		return r;
	}

	private JsonObject status(Courier c, Map<String, String> form) {
		applyUploads(c, form);
		Set<String> seen = new HashSet<>();
		List<JsonObject> list = boteStatus.computeIfAbsent(c.username, k -> new ArrayList<>());
		for (JsonObject b : list)
			seen.add(str(b, "bote") + "|" + str(b, "code") + "|" + str(b, "time"));
		for (JsonElement e : array(form.get("bote_statushistory"))) {
			JsonObject b = e.getAsJsonObject();
			if (seen.add(str(b, "bote") + "|" + str(b, "code") + "|" + str(b, "time")))
				list.add(b);
		}
		return success(true);
	}

	/** The full current set of the courier's roll cards; numbers the device holds beyond that go under todelete. */
	private JsonObject rollkarten(Courier c, Map<String, String> form) {
		LocalDate from = LocalDate.now().minusDays(c.flags.get("past_sync_days").getAsInt());
		JsonArray items = new JsonArray();
		Set<Integer> numbers = new HashSet<>();
		for (JsonObject rk : rollkarten)
			if (rk.get("courier").getAsInt() == c.number && !LocalDate.parse(str(rk, "date")).isBefore(from)) {
				items.add(rk.deepCopy());
				numbers.add(rk.get("number").getAsInt());
			}
		JsonArray todelete = new JsonArray();
		for (JsonElement e : array(form.get("all")))
			if (!numbers.contains(e.getAsInt()))
				todelete.add(e.getAsInt());
		JsonObject r = new JsonObject();
		r.add("items", items);
		r.add("todelete", todelete);
		r.addProperty("lastSync", String.valueOf(rev));
		return r;
	}

	/** Undispatched orders of a customer (oovrgkdnr) with that pickup date, for self-dispatch. */
	private JsonObject getPackages(Courier c, Map<String, String> form) {
		JsonArray items = new JsonArray();
		for (Ord o : orders.values())
			if (o.courier == null && preDispo(o) == 0 && day(o).equals(form.get("date"))
					&& str(o.item, "oovrgkdnr").equals(form.get("client"))) {
				JsonObject i = new JsonObject();
				i.addProperty("order", str(o.item, "oovorder"));
				i.add("pks", barcodes(o));
				items.add(i);
			}
		JsonObject r = new JsonObject();
		r.add("items", items);
		return r;
	}

	/** Unfinished orders of the other couriers of the company with that pickup date, for simple transfer. */
	private JsonObject getPackagesForTransfer(Courier c, Map<String, String> form) {
		List<String> finished = Arrays.asList("deliveredc", "deliveredd", "delivered", "failavenue", "declined");
		JsonArray items = new JsonArray();
		for (Ord o : orders.values()) {
			Courier owner = o.courier == null ? null : couriers.get(o.courier);
			if (owner != null && owner != c && owner.mandant.equals(c.mandant) && preDispo(o) == 0
					&& day(o).equals(form.get("date")) && !finished.contains(str(o.item, "mdt_status"))) {
				JsonObject i = new JsonObject();
				i.add("order", view(o, c.username));
				i.add("pks", barcodes(o));
				items.add(i);
			}
		}
		JsonObject r = new JsonObject();
		r.add("items", items);
		return r;
	}

	private JsonObject geo(Courier c, Map<String, String> form) {
		JsonObject g = new JsonObject();
		for (String k : new String[] { "lat", "lng", "created" })
			g.addProperty(k, form.getOrDefault(k, ""));
		geo.put(c.username, g);
		return success(true);
	}

	private JsonObject zip(Courier c, Map<String, String> form) {
		lastZip = new JsonObject();
		lastZip.addProperty("username", c.username);
		for (String k : new String[] { "zip", "mode", "longitude", "latitude" })
			lastZip.addProperty(k, form.getOrDefault(k, ""));
		return success(true);
	}

	private JsonObject pushdevice(Courier c, Map<String, String> form) {
		Set<String> set = pushDevices.computeIfAbsent(c.username, k -> new LinkedHashSet<>());
		if ("1".equals(form.get("delete")))
			set.remove(form.get("uuid"));
		else if (form.get("uuid") != null && !form.get("uuid").isEmpty())
			set.add(form.get("uuid"));
		return success(true);
	}

	// ------------------------------------------------------------------ uploads

	/** Merges uploaded orders, delivers, packages, notices and history into the state (ordersNew and status). */
	private void applyUploads(Courier c, Map<String, String> form) {
		for (JsonElement e : array(form.get("orders"))) {
			JsonObject u = e.getAsJsonObject();
			Ord o = orders.get(str(u, "oovorder"));
			if (o == null)
				continue;
			for (String k : new String[] { "oovpustatus", "oovpustatustime", "oovpustatusname", "oovdlstatus",
					"oovdlstatustime", "oovdlstatusname", "mdt_status", "oovscheck", "oovpustatusdatetime",
					"oovdlstatusdatetime" })
				copy(u, k, o.item, k);
			if (u.has("pre_dispo") && u.get("pre_dispo").getAsInt() == 0 && preDispo(o) == 1)
				o.item.addProperty("pre_dispo", 0);
			if (u.has("pre_dispo") && u.get("pre_dispo").getAsInt() == 3)
				decline(o);
			o.rev = ++rev;
		}
		for (JsonElement e : array(form.get("delivers"))) {
			JsonObject u = e.getAsJsonObject();
			for (Ord o : orders.values())
				for (JsonElement d : o.item.getAsJsonArray("delivers"))
					if (str(d.getAsJsonObject(), "ooauuid").equals(str(u, "uuid"))) {
						JsonObject a = d.getAsJsonObject();
						copy(u, "status", a, "ooastatus");
						copy(u, "statusName", a, "ooastatusname");
						copy(u, "statusTime", a, "ooastatustime");
						copy(u, "statusDateTime", a, "ooastatusdatetime");
						copy(u, "mdtStatus", a, "mdt_status");
						copy(u, "mdt_status", a, "mdt_status");
						o.rev = ++rev;
					}
		}
		for (JsonElement e : array(form.get("packages"))) {
			JsonObject u = e.getAsJsonObject();
			for (Ord o : orders.values())
				for (JsonElement p : o.item.getAsJsonArray("pks"))
					if (str(p.getAsJsonObject(), "id").equals(str(u, "uuid"))) {
						JsonObject pk = p.getAsJsonObject();
						copy(u, "subPodExt", pk, "oopsubpodext");
						copy(u, "puScanStatus", pk, "pu_scan_status");
						copy(u, "dlScanStatus", pk, "dl_scan_status");
						copy(u, "puAddress", pk, "pickup_address");
						copy(u, "dlAddress", pk, "delivery_address");
						copy(u, "scanSubPodExt", pk, "scan_subpodext");
						o.rev = ++rev;
					}
		}
		for (JsonElement e : array(form.get("notices"))) {
			JsonObject u = e.getAsJsonObject();
			Ord o = orders.get(str(u, "order"));
			if (o == null)
				continue;
			JsonObject n = null;
			for (JsonElement x : o.item.getAsJsonArray("notices"))
				if (str(x.getAsJsonObject(), "ornuuid").equals(str(u, "uuid")))
					n = x.getAsJsonObject();
			if (n == null) {
				n = new JsonObject();
				n.addProperty("ornuuid", u.has("uuid") ? str(u, "uuid") : UUID.randomUUID().toString());
				o.item.getAsJsonArray("notices").add(n);
			}
			copy(u, "art", n, "ornnart");
			copy(u, "date", n, "ornndate");
			copy(u, "partner", n, "ornnpartner");
			copy(u, "status", n, "ornstatus");
			copy(u, "txt", n, "ornntxt");
			copy(u, "user", n, "ornnuser");
			fill(n, "ornnart", "", "ornndate", LocalDateTime.now().format(DATE_TIME), "ornnpartner", "",
					"ornstatus", 10, "ornntxt", "", "ornnuser", c.username);
			o.rev = ++rev;
		}
		for (JsonElement e : array(form.get("history"))) {
			JsonObject h = e.getAsJsonObject();
			if (historySeen.add(h.toString())) {
				history.add(h);
				applyHistory(c, h);
			}
		}
	}

	/** What a History row changes: offers (5, 7), hand-overs (50-53), self-dispatch (104) and stop statuses. */
	private void applyHistory(Courier c, JsonObject h) {
		Ord o = orders.get(str(h, "order"));
		if (o == null)
			return;
		String code = str(h, "code");
		switch (code) {
			case "5":
				o.item.addProperty("pre_dispo", 0);
				break;
			case "7":
				decline(o);
				break;
			case "50":
				// The recipient is the courier number at the end of "Übergabe Angebot an Kurier <N>".
				Matcher m = Pattern.compile("(\\d+)\\s*$").matcher(str(h, "text"));
				if (!m.find())
					return;
				Courier to = null;
				for (Courier x : couriers.values())
					if (x.number == Integer.parseInt(m.group(1)) && x.mandant.equals(c.mandant))
						to = x;
				if (to == null)
					return;
				o.transferTo = to.username;
				o.transferNo = to.number;
				o.transferStatus = 1;
				break;
			case "51":
				if (o.transferStatus != 1 || !c.username.equals(o.transferTo))
					return;
				o.courier = c.username;
				o.transferStatus = 0;
				break;
			case "52":
				if (o.transferStatus != 1 || !c.username.equals(o.transferTo))
					return;
				o.transferStatus = 3;
				break;
			case "53":
			case "104":
				o.courier = c.username;
				o.item.addProperty("pre_dispo", 0);
				o.transferStatus = 0;
				break;
		}
		if (STATUS_CODES.contains(code))
			applyStatus(o, h, Integer.parseInt(code));
		o.rev = ++rev;
	}

	/** Sets the status of the stop the History row names by uuid (pickup, delivery or address), else by type. */
	private void applyStatus(Ord o, JsonObject h, int code) {
		String uuid = str(h, "uuid");
		int type = h.has("type") ? h.get("type").getAsInt() : 0;
		String zeit = str(h, "boteZeit");
		String dateTime = zeit.length() >= 16 ? (zeit + ":00").substring(0, 19) : str(h, "tstamp");
		String time = dateTime.length() >= 16 ? dateTime.substring(11, 16) : "";
		String prefix = null;
		if (uuid.equals(str(o.item, "oovpuuuid")) || (uuid.isEmpty() && type == 1))
			prefix = "oovpu";
		else if (uuid.equals(str(o.item, "oovdluuid")) || (uuid.isEmpty() && type == 2))
			prefix = "oovdl";
		if (prefix != null) {
			o.item.addProperty(prefix + "status", code);
			o.item.addProperty(prefix + "statustime", time);
			o.item.addProperty(prefix + "statusdatetime", dateTime);
			if (!str(h, "deliveryName").isEmpty())
				o.item.addProperty(prefix + "statusname", str(h, "deliveryName"));
		}
		for (JsonElement d : o.item.getAsJsonArray("delivers")) {
			JsonObject a = d.getAsJsonObject();
			if (!uuid.isEmpty() && uuid.equals(str(a, "ooauuid"))) {
				a.addProperty("ooastatus", code);
				a.addProperty("ooastatustime", time);
				a.addProperty("ooastatusdatetime", dateTime);
				if (!str(h, "deliveryName").isEmpty())
					a.addProperty("ooastatusname", str(h, "deliveryName"));
			}
		}
		for (JsonElement p : o.item.getAsJsonArray("pks")) {
			JsonObject pk = p.getAsJsonObject();
			if (h.has("scanned") && h.get("scanned").getAsInt() == 1 && str(pk, "oopsubpodext").equals(str(h, "podext")))
				pk.addProperty(type == 2 ? "dl_scan_status" : "pu_scan_status", 2);
		}
		if (str(o.item, "mdt_status").equals("new") && code != 9)
			o.item.addProperty("mdt_status", "avenuea");
	}

	/** A declined offer goes back to the dispatcher: no courier, pre_dispo 3. */
	private void decline(Ord o) {
		o.item.addProperty("pre_dispo", 3);
		o.courier = null;
	}

	// ------------------------------------------------------------------ helpers

	/** The courier's own orders (offers included) and the orders offered to them in a hand-over. */
	private static boolean visible(Ord o, Courier c) {
		return c.username.equals(o.courier) || (o.transferStatus == 1 && c.username.equals(o.transferTo));
	}

	/** Inside the days the device keeps (past_sync_days); older orders would be pruned there at once. */
	private static boolean inWindow(Ord o, Courier c) {
		return !LocalDate.parse(day(o)).isBefore(LocalDate.now().minusDays(c.flags.get("past_sync_days").getAsInt()));
	}

	/** A copy of the item with the per-viewer keys: the hand-over recipient sees an offer, the owner its state. */
	private static JsonObject view(Ord o, String viewer) {
		JsonObject item = o.item.deepCopy();
		boolean recipient = o.transferStatus == 1 && viewer != null && viewer.equals(o.transferTo);
		boolean owner = viewer != null && viewer.equals(o.courier);
		item.addProperty("deliver_count", item.getAsJsonArray("delivers").size());
		item.addProperty("transfer_offer", recipient ? 1 : 0);
		item.addProperty("transfer_status", owner ? o.transferStatus : 0);
		item.addProperty("transfer_recipient", owner && o.transferStatus != 0 ? o.transferNo : 0);
		return item;
	}

	private static JsonArray barcodes(Ord o) {
		JsonArray list = new JsonArray();
		for (JsonElement p : o.item.getAsJsonArray("pks"))
			if (!str(p.getAsJsonObject(), "oopsubpodext").isEmpty())
				list.add(str(p.getAsJsonObject(), "oopsubpodext"));
		return list;
	}

	private static int preDispo(Ord o) {
		return o.item.get("pre_dispo").getAsInt();
	}

	private static String day(Ord o) {
		return str(o.item, "oovpudate").substring(0, 10);
	}

	/** A form field holding a JSON array; missing, empty or malformed counts as []. */
	private static JsonArray array(String json) {
		try {
			JsonElement e = JsonParser.parseString(json == null ? "" : json);
			return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
		} catch (RuntimeException e) {
			return new JsonArray();
		}
	}

	private static Set<String> orderNumbers(String json) {
		Set<String> set = new LinkedHashSet<>();
		for (JsonElement e : array(json))
			set.add(str(e.getAsJsonObject(), "oovorder"));
		return set;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The value as a string; "" when missing or null. */
	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** Copies an uploaded value; missing, null and unset (epoch 0, 1970-01-01) dates are skipped. */
	private static void copy(JsonObject from, String key, JsonObject to, String toKey) {
		JsonElement e = from.get(key);
		if (e != null && !e.isJsonNull() && !e.getAsString().startsWith("1970-01-01"))
			to.add(toKey, e.deepCopy());
	}

	/** Adds each key/default pair that is missing or null. */
	private static void fill(JsonObject o, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			String k = (String) pairs[i];
			if (o.has(k) && !o.get(k).isJsonNull())
				continue;
			Object v = pairs[i + 1];
			if (v instanceof Boolean)
				o.addProperty(k, (Boolean) v);
			else if (v instanceof Number)
				o.addProperty(k, (Number) v);
			else
				o.addProperty(k, (String) v);
		}
	}
}
