/*
 * Stand-in for the app's API server, for the app's runs and tests: a Kaltura-style API
 * (GET/POST /api_v3/index.php?service=S&action=A, multirequest) with this app's custom services,
 * plus the files it hands out (stored documents, entry thumbnails, entry video data, short-url
 * pages) and the map geocoder (GET /geocoder). This class is the HTTP transport; Store keeps the
 * data (seeded from seed.json beside it) and does the actions.
 *
 * Run alone: java -cp <gson jar>:<classes> com.fenvoto.niurentang.server.StandInServer [port]
 * (default 8765, the app's default Const.HOST). In-process: StandInServer.start(0).
 */
package com.fenvoto.niurentang.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern CALL = Pattern.compile("^(\\d+):(.+)$");
	private static final Pattern REF = Pattern.compile("\\{(\\d+):result((?::[^:{}]+)*)\\}");

	static {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;

	private StandInServer(int port, boolean verbose) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
			if (in == null) throw new IOException("seed.json is not on the class path beside StandInServer");
			store = new Store(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
		}
		store.verbose = verbose;
		http = HttpServer.create(new InetSocketAddress(port), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the port (0 = a free one) with fresh data from the seed. */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port, Boolean.getBoolean("niurentang.server.verbose"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, true);
		System.out.println("[stand-in] serving " + s.apiHost());
	}

	/** "http://127.0.0.1:PORT". */
	public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	/** The value for Const.HOST: "http://127.0.0.1:PORT/api_v3/index.php?". */
	public String apiHost() { return baseUrl() + "/api_v3/index.php?"; }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ------------------------------------------------------------------ accessors for tests

	/** The SMS code last issued to a user id (phone) by user.resetpassword, or null. */
	public String lastSmsCode(String phone) {
		synchronized (store) { return store.smsIssued.get(phone); }
	}

	/**
	 * A copy of the stored user row, found by id (phone) or screen name, or null. Same field names
	 * as the app's UserInfo (aboutMe, urlList, balance, signinedAt, qq/weibo/weixin stored without
	 * the "@qq.com"-style suffix, absolute thumbnailUrl/urlList, unread as a number, entries as the
	 * video count) plus password, applyState (none/waiting/rejected/approved) and invitedBy.
	 */
	public JsonObject user(String idOrScreenName) {
		synchronized (store) {
			JsonObject u = store.byId("users", idOrScreenName);
			if (u == null) u = store.userByName(idOrScreenName);
			if (u == null) return null;
			JsonObject o = u.deepCopy(), shown = store.userJson(u, baseUrl());
			o.addProperty("thumbnailUrl", Store.s(shown, "thumbnailUrl"));
			o.addProperty("urlList", Store.s(shown, "urlList"));
			o.addProperty("unread", store.unread(Store.s(u, "id")));
			o.addProperty("entries", Store.s(shown, "entries"));
			return o;
		}
	}

	/** The entry as the app receives it (ShowInfo fields, current counters), or null. */
	public JsonObject entry(String entryId) {
		synchronized (store) {
			JsonObject e = store.byId("entries", entryId);
			return e == null ? null : store.showJson(e, baseUrl());
		}
	}

	/**
	 * Copies of the rows of a table: users, categories, entries, comments (entryId, subjectId,
	 * userId, comment), likes, favorites, shares (userId, entryId), messages (userId, message,
	 * read), feedback (userId, msg, contact), withdrawals (userId, alipay, name, sum, credit),
	 * invites, documents, uploadTokens, sliders, hotwords, playlists, cities.
	 */
	public List<JsonObject> table(String name) {
		return store.table(name);
	}

	/**
	 * Merges the fields into the row of that table with the same "id", or adds the row (counters
	 * follow: a new likes/favorites/comments row raises the entry's votes/favorite_cnt/comment_cnt).
	 * Returns a copy of the row.
	 */
	public JsonObject put(String table, JsonObject row) {
		return store.put(table, row);
	}

	/** Decides a niuren application: approved sets roleNames "niuren", rejected clears it. */
	public void review(String userId, boolean approve) {
		synchronized (store) {
			JsonObject u = store.byId("users", userId);
			if (u == null) throw new IllegalArgumentException("no user " + userId);
			u.addProperty("applyState", approve ? "approved" : "rejected");
			u.addProperty("roleNames", approve ? Store.NIUREN : "");
			store.message(userId, approve ? "恭喜，你的牛人申请已通过" : "很遗憾，你的牛人申请未通过");
		}
	}

	/** A new ks for the user (null = a widget session without user). */
	public String session(String userId) {
		return store.newKs(userId);
	}

	// ------------------------------------------------------------------ transport

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host != null && host.matches("[A-Za-z0-9.\\-\\[\\]:]+") ? "http://" + host : baseUrl();
			if (path.startsWith("/api_v3")) api(ex, base);
			else if (path.startsWith("/content/doc/")) {
				byte[] b;
				synchronized (store) { b = store.blobs.get("doc:" + path.substring(13)); }
				if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else bytes(ex, b, type(path));
			} else if (path.startsWith("/p/103/thumbnail/entry_id/")) thumbnail(ex, path.substring(26).split("/"));
			else if (path.startsWith("/p/103/flavor/entry_id/")) video(ex, path.substring(23).split("/")[0]);
			else if (path.startsWith("/s/")) shortUrl(ex, path.substring(3), base);
			else if (path.startsWith("/static/img/")) {
				String name = path.substring(12);
				bytes(ex, image(name, name.startsWith("slider") ? 720 : 200, name.startsWith("slider") ? 300 : 200),
						"image/jpeg");
			} else if (path.startsWith("/geocoder")) geocoder(ex);
			else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			// a broken request (e.g. a malformed one on a raw socket) ends only this exchange
			System.out.println("[stand-in] dropped a request: " + t);
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String base) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		Map<String, Store.Upload> files = new LinkedHashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
			if (m.find()) multipart(body, m.group(1), p, files);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8), p);
		}
		String service = p.getOrDefault("service", "");
		JsonElement out = service.equalsIgnoreCase("multirequest") ? multi(p, files, base)
				: store.callSafe(service, p.get("action"), p, files, p.get("ks"), base);
		send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	/** Calls "N:..." in ascending N; the reply's index N-1 is call N's result or error. */
	private JsonArray multi(Map<String, String> p, Map<String, Store.Upload> files, String base) {
		TreeMap<Integer, Map<String, String>> calls = new TreeMap<>();
		Map<Integer, Map<String, Store.Upload>> callFiles = new HashMap<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher m = CALL.matcher(e.getKey());
			if (m.matches()) calls.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new LinkedHashMap<>())
					.put(m.group(2), e.getValue());
		}
		for (Map.Entry<String, Store.Upload> e : files.entrySet()) {
			Matcher m = CALL.matcher(e.getKey());
			if (m.matches()) {
				int n = Integer.parseInt(m.group(1));
				calls.computeIfAbsent(n, k -> new LinkedHashMap<>());
				callFiles.computeIfAbsent(n, k -> new HashMap<>()).put(m.group(2), e.getValue());
			}
		}
		JsonArray out = new JsonArray();
		int last = calls.isEmpty() ? 0 : calls.lastKey();
		for (int n = 1; n <= last; n++) {
			Map<String, String> raw = calls.getOrDefault(n, Map.of()), cp = new LinkedHashMap<>();
			JsonElement failed = null;
			for (Map.Entry<String, String> e : raw.entrySet()) {
				Matcher m = REF.matcher(e.getValue());
				StringBuilder sb = new StringBuilder();
				while (m.find()) {
					int ref = Integer.parseInt(m.group(1));
					JsonElement r = ref >= 1 && ref < n ? out.get(ref - 1) : null;
					if (Store.isError(r)) { failed = r; break; }
					for (String seg : m.group(2).isEmpty() ? new String[0] : m.group(2).substring(1).split(":")) {
						if (r != null && r.isJsonObject()) r = r.getAsJsonObject().get(seg);
						else if (r != null && r.isJsonArray() && seg.matches("\\d+") && Integer.parseInt(seg) < r.getAsJsonArray().size())
							r = r.getAsJsonArray().get(Integer.parseInt(seg));
						else r = null;
					}
					if (r == null || r.isJsonNull()) {
						failed = Store.error("INVALID_MULTIREQUEST_TOKEN", "引用的结果不存在: " + m.group());
						break;
					}
					m.appendReplacement(sb, Matcher.quoteReplacement(r.isJsonPrimitive() ? r.getAsString() : r.toString()));
				}
				if (failed != null) break;
				m.appendTail(sb);
				cp.put(e.getKey(), sb.toString());
			}
			if (failed != null) out.add(failed.deepCopy());
			else if (raw.isEmpty()) out.add(Store.error("MISSING_MANDATORY_PARAMETER", "缺少第 " + n + " 个请求"));
			else out.add(store.callSafe(cp.get("service"), cp.get("action"), cp,
					callFiles.getOrDefault(n, Map.of()), cp.containsKey("ks") ? cp.get("ks") : p.get("ks"), base));
		}
		return out;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
		catch (IllegalArgumentException e) { return s; }
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, Store.Upload> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			if (start < body.length && body[start] == '\r') start++;
			if (start < body.length && body[start] == '\n') start++;
			int hdrEnd = indexOf(body, blank, start);
			if (hdrEnd < 0) break;
			int next = indexOf(body, delim, hdrEnd + 4);
			if (next < 0) break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, end);
				if (file.find()) files.put(name.group(1), new Store.Upload(file.group(1), data));
				else p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			if (a[i] != b[0]) continue;
			for (int j = 1; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) ex.getResponseBody().write(body);
	}

	// ------------------------------------------------------------------ files

	private static String type(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : p.endsWith(".mp4") ? "video/mp4"
				: p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
	}

	/** Sends bytes, honouring a single "Range: bytes=a-b" (206) as a media player asks. */
	private static void bytes(HttpExchange ex, byte[] b, String type) throws IOException {
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m == null || !m.lookingAt() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
			send(ex, 200, type, b);
			return;
		}
		long from, to;
		if (m.group(1).isEmpty()) { from = Math.max(0, b.length - Long.parseLong(m.group(2))); to = b.length - 1; }
		else {
			from = Long.parseLong(m.group(1));
			to = m.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Long.parseLong(m.group(2)));
		}
		if (from >= b.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		send(ex, 206, type, Arrays.copyOfRange(b, (int) from, (int) to + 1));
	}

	/** /p/103/thumbnail/entry_id/ID[/width/N][/height/N]...: a plain placeholder (no video decoder). */
	private void thumbnail(HttpExchange ex, String[] seg) throws IOException {
		JsonObject e;
		synchronized (store) { e = store.byId("entries", seg[0]); }
		if (e == null) { send(ex, 404, "text/plain", "no such entry".getBytes(StandardCharsets.UTF_8)); return; }
		long w = 0, h = 0, ew = Store.n(e, "width"), eh = Store.n(e, "height");
		for (int i = 1; i + 1 < seg.length; i += 2) {
			try {
				if (seg[i].equals("width")) w = Long.parseLong(seg[i + 1]);
				else if (seg[i].equals("height")) h = Long.parseLong(seg[i + 1]);
			} catch (NumberFormatException ignored) { }
		}
		// Where a real Kaltura thumbnail service grabs a frame from the video, this stub draws a
		// generated JPEG whose size alone follows the request; with one side given, the other
		// follows the entry's height/width ratio, so a 640x360 entry asked for width/240 gets
		// 240x135 (0.5625 × 240), and with neither side given it gets 480x270.
		double ratio = ew > 0 && eh > 0 ? (double) eh / ew : 1.0;
		if (w <= 0 && h <= 0) w = 480;
		if (w <= 0) w = Math.round(h / ratio);
		if (h <= 0) h = Math.round(w * ratio);
		bytes(ex, image(seg[0], (int) Math.min(2000, Math.max(1, w)), (int) Math.min(2000, Math.max(1, h))), "image/jpeg");
	}

	/** A plain JPEG: a colour from the key with a lighter band, no text (no fonts needed). */
	static byte[] image(String key, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter());
		g.fillRect(0, h / 3, w, Math.max(1, h / 3));
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** The entry's uploaded bytes; a seeded entry without bytes gets a small generated MP4 body. */
	private void video(HttpExchange ex, String id) throws IOException {
		byte[] b;
		synchronized (store) {
			JsonObject e = store.byId("entries", id);
			// A real server streams the entry's stored video; this stub serves uploaded bytes when
			// it has them and otherwise falls back to the generated body from placeholderMp4.
			b = e == null || Store.n(e, "status") == 7 ? null : store.blobs.get("entry:" + id);
			if (e != null && b == null && Store.n(e, "status") != 7) b = placeholderMp4(id);
		}
		if (b == null) send(ex, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
		else bytes(ex, b, "video/mp4");
	}

	/**
	 * The body is 2048 bytes: a 24-byte ftyp box, then one free box over the remaining 2024 bytes
	 * that carries up to 64 bytes of the id. It has no movie or track boxes, so unlike a real
	 * transcoded file it gives a player nothing to play, only a response of a fixed size for the
	 * range logic.
	 */
	private static byte[] placeholderMp4(String id) {
		byte[] b = new byte[2048];
		byte[] head = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
		System.arraycopy(head, 0, b, 0, head.length);
		int free = b.length - head.length;
		b[24] = (byte) (free >>> 24); b[25] = (byte) (free >>> 16); b[26] = (byte) (free >>> 8); b[27] = (byte) free;
		b[28] = 'f'; b[29] = 'r'; b[30] = 'e'; b[31] = 'e';
		byte[] tag = id.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(tag, 0, b, 32, Math.min(tag.length, 64));
		return b;
	}

	private void shortUrl(HttpExchange ex, String id, String base) throws IOException {
		JsonObject e;
		synchronized (store) {
			JsonObject row = store.byId("entries", id);
			e = row == null ? null : store.showJson(row, base);
		}
		if (e == null) { send(ex, 404, "text/html; charset=utf-8", "<h1>视频不存在</h1>".getBytes(StandardCharsets.UTF_8)); return; }
		String name = Store.s(e, "name").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>"
				+ name + "</h1><p>" + Store.s(e, "creator").replace("<", "&lt;") + "</p><video controls src=\""
				+ Store.s(e, "dataUrl") + "\" poster=\"" + Store.s(e, "thumbnailUrl") + "/width/480\"></video></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** GET /geocoder?output=json&location=LAT,LNG: the nearest city of the seed's table. */
	private void geocoder(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		JsonObject out = new JsonObject();
		String[] ll = p.getOrDefault("location", "").split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(ll[0].trim());
			lng = Double.parseDouble(ll[1].trim());
		} catch (RuntimeException e) {
			out.addProperty("status", "INVALID_PARAMETERS");
			out.addProperty("message", "location 应为 纬度,经度");
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject best = null;
		double bestD = Double.MAX_VALUE;
		// Unlike a real reverse geocoder, which resolves the address at the point, this stub
		// compares only the seeded cities and keeps the one with the smallest haversine term. The
		// term is compared rather than a distance because the term grows with distance. District
		// and street are always empty, and formatted_address is only province plus city.
		for (JsonObject c : store.table("cities")) {
			double dLat = Math.toRadians(c.get("lat").getAsDouble() - lat), dLng = Math.toRadians(c.get("lng").getAsDouble() - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(c.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
			if (a < bestD) { bestD = a; best = c; }
		}
		JsonObject comp = new JsonObject();
		comp.addProperty("province", Store.s(best, "province"));
		comp.addProperty("city", Store.s(best, "city"));
		comp.addProperty("district", "");
		comp.addProperty("street", "");
		JsonObject loc = new JsonObject();
		loc.addProperty("lat", lat);
		loc.addProperty("lng", lng);
		JsonObject result = new JsonObject();
		result.add("location", loc);
		result.addProperty("formatted_address", Store.s(best, "province") + Store.s(best, "city"));
		result.add("addressComponent", comp);
		out.addProperty("status", "OK");
		out.add("result", result);
		send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
	}
}
