/*
 * Stand-in for the data and the services of the app's API server (a Kaltura-style API with this
 * app's custom services: like_like, favorite_favorite, slider, search, withdraw and the custom user
 * actions), for the app's runs and tests. Everything lives in memory, seeded from seed.json; each
 * action works on these tables, there are no canned answers. StandInServer does the transport.
 */
package com.fenvoto.niurentang.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Keeps every table as JSON rows in memory, seeded once by the constructor. It also holds sessions
 * mapping each ks to a user id, and uploaded bytes under blobs keys. callSafe lowercases
 * service.action, runs it through call under one lock, and turns any ApiError or other
 * RuntimeException into a Kaltura-style error object. The actions change rows in place and build
 * responses with userJson, showJson, categoryJson and page. insert raises comment_cnt, votes and
 * favorite_cnt on the entry as comment, like and favorite rows are added, and unlink lowers votes
 * or favorite_cnt again, never below zero.
 */
final class Store {
	static final String NIUREN = "niuren";
	static final int SIGNIN_REWARD = 10, INVITE_REWARD = 10;
	static final String[] THIRD = { "qq", "weibo", "weixin" };
	static final String[] SUFFIX = { "@qq.com", "@weibo.com", "@wechat.com" };

	/** A failed call: becomes {"code","message","objectType":"KalturaAPIException"}. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;
		ApiError(String code, String message) { super(message); this.code = code; }
		JsonObject json() { return error(code, getMessage()); }
	}

	/** A file part of a multipart request. */
	static final class Upload {
		final String fileName; final byte[] bytes;
		Upload(String fileName, byte[] bytes) { this.fileName = fileName; this.bytes = bytes; }
	}

	final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>(); // ks -> user id ("" = widget session)
	final Map<String, byte[]> blobs = new HashMap<>(); // "doc:<file>", "token:<id>", "entry:<id>"
	final Map<String, String> smsIssued = new HashMap<>(), smsValid = new HashMap<>();
	private final SecureRandom rnd = new SecureRandom();
	private long seq = 100;
	private int nextIntId = 1000;
	boolean verbose;

	Store(JsonObject seed) {
		for (String t : new String[] { "users", "categories", "entries", "comments", "likes", "favorites",
				"shares", "messages", "feedback", "withdrawals", "invites", "documents", "uploadTokens",
				"sliders", "hotwords", "playlists", "cities" })
			tables.put(t, new ArrayList<>());
		for (Map.Entry<String, JsonElement> e : seed.entrySet())
			for (JsonElement row : e.getValue().getAsJsonArray())
				insert(e.getKey(), row.isJsonObject() ? row.getAsJsonObject() : titleRow(row.getAsString()));
	}

	private static JsonObject titleRow(String title) {
		JsonObject o = new JsonObject();
		o.addProperty("title", title);
		return o;
	}

	// ------------------------------------------------------------------ small helpers

	static JsonObject error(String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("message", message);
		o.addProperty("objectType", "KalturaAPIException");
		return o;
	}

	static boolean isError(JsonElement e) {
		return e != null && e.isJsonObject() && e.getAsJsonObject().has("code")
				&& "KalturaAPIException".equals(s(e.getAsJsonObject(), "objectType"));
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long n(JsonObject o, String k) {
		try { return Long.parseLong(s(o, k).trim()); } catch (NumberFormatException e) { return 0; }
	}

	static long num(Map<String, String> p, String k, long def) {
		String v = p.get(k);
		if (v == null || v.trim().isEmpty()) return def;
		try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) {
			throw new ApiError("INVALID_PARAM", "参数 " + k + " 不是数字");
		}
	}

	static String need(Map<String, String> p, String k) {
		String v = p.get(k);
		if (v == null || v.trim().isEmpty()) throw new ApiError("MISSING_MANDATORY_PARAMETER", "缺少参数 " + k);
		return v;
	}

	static long now() { return System.currentTimeMillis() / 1000; }

	static String fmt(long sec, String pattern) { return new SimpleDateFormat(pattern).format(sec * 1000L); }

	/** Seed times may be epoch seconds or "yyyy-MM-dd HH:mm". */
	static long time(JsonObject o, String k) {
		String v = s(o, k);
		if (v.contains("-") && v.length() > 8) {
			try { return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v).getTime() / 1000; }
			catch (ParseException e) { return now(); }
		}
		return v.isEmpty() ? now() : n(o, k);
	}

	static String abs(String base, String url) { return url.startsWith("/") ? base + url : url; }

	/** A third-party id without the suffix the app adds ("abc@qq.com" -> "abc"). */
	static String bare(String id) {
		String v = id == null ? "" : id.trim();
		for (String sfx : SUFFIX)
			if (v.toLowerCase(Locale.ROOT).endsWith(sfx)) return v.substring(0, v.length() - sfx.length());
		return v;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	List<JsonObject> t(String name) {
		List<JsonObject> l = tables.get(name);
		if (l == null) throw new IllegalArgumentException("no table " + name + "; tables: " + tables.keySet());
		return l;
	}

	JsonObject byId(String table, String id) {
		for (JsonObject o : t(table)) if (s(o, "id").equals(id)) return o;
		return null;
	}

	List<JsonObject> where(String table, Predicate<JsonObject> p) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject o : t(table)) if (p.test(o)) r.add(o);
		return r;
	}

	private static void def(JsonObject o, String k, Object v) {
		if (o.has(k) && !o.get(k).isJsonNull()) return;
		if (v instanceof Number) o.addProperty(k, (Number) v);
		else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
		else o.addProperty(k, (String) v);
	}

	// ------------------------------------------------------------------ rows

	/** Adds a row, filling defaults and the counters derived from it (also used for the seed). */
	synchronized JsonObject insert(String table, JsonObject src) {
		JsonObject o = src.deepCopy();
		if (!o.has("id")) o.addProperty("id", String.valueOf(++seq));
		long t0 = time(o, "createdAt");
		o.addProperty("createdAt", t0);
		switch (table) {
		case "users":
			for (String k : new String[] { "password", "screenName", "thumbnailUrl", "city", "signature", "qq",
					"weibo", "weixin", "tags", "urlList", "aboutMe", "profession", "fullName", "roleNames",
					"invitedBy" })
				def(o, k, "");
			for (String k : THIRD) o.addProperty(k, bare(s(o, k)));
			def(o, "roleIds", "27");
			def(o, "applyState", NIUREN.equals(s(o, "roleNames")) ? "approved" : "none");
			for (String k : new String[] { "gender", "dateOfBirth", "balance", "signinedAt", "lastLoginTime" })
				def(o, k, 0);
			if (s(o, "invitecode").isEmpty()) o.addProperty("invitecode", newInviteCode());
			break;
		case "entries":
			if (!o.has("intId")) o.addProperty("intId", ++nextIntId);
			nextIntId = Math.max(nextIntId, (int) n(o, "intId"));
			for (String k : new String[] { "name", "description", "categoriesIds", "creatorId", "tags" })
				def(o, k, "");
			for (String k : new String[] { "plays", "votes", "favorite_cnt", "comment_cnt", "duration", "width",
					"height", "fileSize" })
				def(o, k, 0);
			def(o, "msDuration", n(o, "duration") * 1000);
			def(o, "status", 2);
			def(o, "moderationStatus", 6);
			def(o, "mediaType", 1);
			def(o, "updatedAt", t0);
			break;
		case "categories":
			def(o, "parentId", 0);
			def(o, "name", "");
			break;
		case "comments": {
			JsonObject e = byId("entries", s(o, "entryId"));
			if (e == null) throw new IllegalArgumentException("comment on unknown entry " + o);
			o.addProperty("subjectId", s(e, "intId"));
			def(o, "comment", "");
			e.addProperty("comment_cnt", n(e, "comment_cnt") + 1);
			break;
		}
		case "likes":
		case "favorites": {
			JsonObject e = byId("entries", s(o, "entryId"));
			if (e == null) throw new IllegalArgumentException(table + " of unknown entry " + o);
			String k = table.equals("likes") ? "votes" : "favorite_cnt";
			e.addProperty(k, n(e, k) + 1);
			break;
		}
		case "messages":
			def(o, "read", false);
			break;
		case "sliders":
		case "hotwords":
			for (String k : new String[] { "title", "picture", "url", "description", "creatorId", "updaterId" })
				def(o, k, "");
			def(o, "weight", String.valueOf(t(table).size() + 1));
			def(o, "enabled", "1");
			def(o, "updatedAt", t0);
			break;
		default:
		}
		t(table).add(o);
		return o;
	}

	/** Merges fields into the row with the same id, or inserts the row. */
	synchronized JsonObject put(String table, JsonObject row) {
		JsonObject old = row.has("id") ? byId(table, s(row, "id")) : null;
		if (old == null) return insert(table, row).deepCopy();
		for (Map.Entry<String, JsonElement> e : row.entrySet()) old.add(e.getKey(), e.getValue().deepCopy());
		return old.deepCopy();
	}

	synchronized List<JsonObject> table(String name) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject o : t(name)) r.add(o.deepCopy());
		return r;
	}

	private String newInviteCode() {
		String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++) sb.append(abc.charAt(rnd.nextInt(abc.length())));
			String c = sb.toString();
			if (where("users", u -> s(u, "invitecode").equalsIgnoreCase(c)).isEmpty()) return c;
		}
	}

	// ------------------------------------------------------------------ users and sessions

	JsonObject userByName(String name) {
		for (JsonObject u : t("users")) if (s(u, "screenName").equals(name)) return u;
		return null;
	}

	/** The user a login id names: third-party ids by binding, others by the part before "@". */
	JsonObject userByLogin(String loginId) {
		String id = loginId.trim();
		String low = id.toLowerCase(Locale.ROOT);
		for (int i = 0; i < SUFFIX.length; i++)
			if (low.endsWith(SUFFIX[i])) {
				String open = bare(id), field = THIRD[i];
				for (JsonObject u : t("users"))
					if (!open.isEmpty() && bare(s(u, field)).equals(open)) return u;
				throw new ApiError("ACCOUNT_NOT_BOUND", "该账号未绑定");
			}
		int at = id.indexOf('@');
		return byId("users", at >= 0 ? id.substring(0, at) : id);
	}

	/**
	 * A ks here is 32 random hex characters mapped to a user id in memory, and it never expires. A
	 * real Kaltura KS is a signed string that carries its own partner, user and expiry data.
	 */
	synchronized String newKs(String userId) {
		String ks = hex(16);
		sessions.put(ks, userId == null ? "" : userId);
		return ks;
	}

	/** The user of a ks; errors when there is none. */
	JsonObject me(String ks) {
		if (ks == null || ks.isEmpty() || ks.equals("null")) throw new ApiError("MISSING_KS", "请先登录");
		String uid = sessions.get(ks);
		if (uid == null) throw new ApiError("INVALID_KS", "会话无效，请重新登录");
		if (uid.isEmpty()) throw new ApiError("INVALID_KS", "请先登录");
		JsonObject u = byId("users", uid);
		if (u == null) throw new ApiError("INVALID_USER_ID", "用户不存在");
		return u;
	}

	JsonObject meOrNull(String ks) {
		String uid = ks == null ? null : sessions.get(ks);
		return uid == null || uid.isEmpty() ? null : byId("users", uid);
	}

	int unread(String uid) {
		return where("messages", m -> s(m, "userId").equals(uid) && !m.get("read").getAsBoolean()).size();
	}

	void message(String uid, String text) {
		JsonObject m = new JsonObject();
		m.addProperty("userId", uid);
		m.addProperty("message", text);
		insert("messages", m);
	}

	/** The UserInfo the app reads. */
	JsonObject userJson(JsonObject u, String base) {
		JsonObject o = new JsonObject();
		String id = s(u, "id");
		o.addProperty("id", id);
		o.addProperty("partnerId", 103);
		o.addProperty("screenName", s(u, "screenName"));
		o.addProperty("fullName", s(u, "fullName"));
		o.addProperty("thumbnailUrl", abs(base, s(u, "thumbnailUrl")));
		o.addProperty("gender", n(u, "gender"));
		o.addProperty("dateOfBirth", n(u, "dateOfBirth"));
		for (String k : new String[] { "city", "signature", "roleIds", "roleNames", "invitecode", "qq", "weibo",
				"weixin", "tags", "aboutMe", "profession" })
			o.addProperty(k, s(u, k));
		StringBuilder urls = new StringBuilder();
		for (String url : s(u, "urlList").split(","))
			if (!url.isEmpty()) urls.append(urls.length() > 0 ? "," : "").append(abs(base, url));
		o.addProperty("urlList", urls.toString());
		o.addProperty("balance", n(u, "balance"));
		o.addProperty("signinedAt", n(u, "signinedAt"));
		boolean complete = !s(u, "screenName").isEmpty() && !s(u, "city").isEmpty()
				&& !s(u, "signature").isEmpty() && n(u, "gender") != 0 && n(u, "dateOfBirth") != 0
				&& !s(u, "thumbnailUrl").isEmpty();
		o.addProperty("profileStatus", complete ? 1 : 0);
		o.addProperty("unread", String.valueOf(unread(id)));
		o.addProperty("status", "1");
		o.addProperty("entries", String.valueOf(where("entries", e -> s(e, "creatorId").equals(id)
				&& n(e, "status") != 3).size()));
		o.addProperty("lastLoginTime", s(u, "lastLoginTime"));
		o.addProperty("createdAt", s(u, "createdAt"));
		o.addProperty("updatedAt", s(u, "updatedAt").isEmpty() ? s(u, "createdAt") : s(u, "updatedAt"));
		o.addProperty("statusUpdatedAt", s(u, "createdAt"));
		o.addProperty("objectType", "KalturaUser");
		return o;
	}

	// ------------------------------------------------------------------ entries and categories

	static boolean visible(JsonObject e) { return n(e, "status") == 2 && n(e, "moderationStatus") != 3; }

	List<String> catIds(JsonObject e) {
		List<String> r = new ArrayList<>();
		for (String c : s(e, "categoriesIds").split(",")) if (!c.trim().isEmpty()) r.add(c.trim());
		return r;
	}

	/** The category and its ancestors, root first. */
	List<JsonObject> catPath(String id) {
		List<JsonObject> r = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		JsonObject c = byId("categories", id);
		while (c != null && seen.add(s(c, "id"))) {
			r.add(0, c);
			c = n(c, "parentId") == 0 ? null : byId("categories", s(c, "parentId"));
		}
		return r;
	}

	/** The ShowInfo the app reads. */
	JsonObject showJson(JsonObject e, String base) {
		JsonObject o = new JsonObject();
		String id = s(e, "id");
		JsonObject u = byId("users", s(e, "creatorId"));
		o.addProperty("id", id);
		o.addProperty("intId", n(e, "intId"));
		o.addProperty("partnerId", 103);
		o.addProperty("name", s(e, "name"));
		o.addProperty("description", s(e, "description"));
		o.addProperty("tags", s(e, "tags"));
		boolean content = n(e, "status") != 7;
		o.addProperty("dataUrl", content ? base + "/p/103/flavor/entry_id/" + id + "/a.mp4" : "");
		o.addProperty("thumbnailUrl", base + "/p/103/thumbnail/entry_id/" + id);
		o.addProperty("short_url", base + "/s/" + id);
		for (String k : new String[] { "plays", "votes", "comment_cnt", "favorite_cnt", "duration", "msDuration",
				"width", "height", "status", "moderationStatus", "createdAt", "updatedAt" })
			o.addProperty(k, n(e, k));
		o.addProperty("views", n(e, "plays"));
		o.addProperty("type", 1);
		o.addProperty("mediaType", n(e, "mediaType"));
		StringBuilder names = new StringBuilder();
		for (String c : catIds(e)) {
			StringBuilder full = new StringBuilder();
			for (JsonObject p : catPath(c)) full.append(full.length() > 0 ? ">" : "").append(s(p, "name"));
			names.append(names.length() > 0 ? "," : "").append(full);
		}
		o.addProperty("categories", names.toString());
		o.addProperty("categoriesIds", s(e, "categoriesIds"));
		o.addProperty("creatorId", s(e, "creatorId"));
		o.addProperty("userId", s(e, "creatorId"));
		o.addProperty("creator", s(u, "screenName"));
		o.addProperty("creator_picture", abs(base, s(u, "thumbnailUrl")));
		o.addProperty("creater_role", s(u, "roleNames"));
		o.addProperty("objectType", "KalturaMediaEntry");
		return o;
	}

	JsonObject entry(Map<String, String> p, String key) {
		JsonObject e = byId("entries", need(p, key).trim());
		if (e == null || n(e, "status") == 3) throw new ApiError("ENTRY_ID_NOT_FOUND", "视频不存在");
		return e;
	}

	JsonObject categoryJson(JsonObject c) {
		JsonObject o = new JsonObject();
		String id = s(c, "id");
		List<JsonObject> path = catPath(id);
		StringBuilder ids = new StringBuilder(), names = new StringBuilder();
		for (JsonObject p : path) {
			ids.append(ids.length() > 0 ? ">" : "").append(s(p, "id"));
			names.append(names.length() > 0 ? ">" : "").append(s(p, "name"));
		}
		o.addProperty("id", n(c, "id"));
		o.addProperty("parentId", n(c, "parentId"));
		o.addProperty("depth", path.size() - 1);
		o.addProperty("partnerId", 103);
		o.addProperty("name", s(c, "name"));
		o.addProperty("fullName", names.toString());
		o.addProperty("fullIds", ids.toString());
		o.addProperty("entriesCount", where("entries", e -> visible(e) && inCategory(e, Set.of(id))).size());
		o.addProperty("directEntriesCount", where("entries", e -> visible(e) && catIds(e).contains(id)).size());
		o.addProperty("directSubCategoriesCount", where("categories", x -> s(x, "parentId").equals(id)).size());
		o.addProperty("createdAt", n(c, "createdAt"));
		o.addProperty("updatedAt", n(c, "createdAt"));
		o.addProperty("owner", "");
		o.addProperty("status", 2);
		o.addProperty("inheritanceType", 2);
		o.addProperty("userJoinPolicy", 3);
		o.addProperty("defaultPermissionLevel", 3);
		o.addProperty("appearInList", 1);
		o.addProperty("privacy", 1);
		o.addProperty("partnerSortValue", t("categories").indexOf(c));
		o.addProperty("moderation", false);
		o.addProperty("pendingMembersCount", 0);
		o.addProperty("membersCount", 0);
		o.addProperty("contributionPolicy", 2);
		o.addProperty("objectType", "KalturaCategory");
		return o;
	}

	boolean inCategory(JsonObject e, Set<String> cats) {
		for (String c : catIds(e))
			for (JsonObject p : catPath(c)) if (cats.contains(s(p, "id"))) return true;
		return false;
	}

	/** {"totalCount":N,"objects":[...]} of one page (pager:pageIndex from 1, pager:pageSize). */
	static JsonObject page(List<JsonObject> all, Map<String, String> p, String type) {
		int size = (int) Math.max(1, Math.min(500, num(p, "pager:pageSize", 30)));
		int index = (int) Math.max(1, num(p, "pager:pageIndex", 1));
		JsonArray arr = new JsonArray();
		for (int i = (index - 1) * size; i < all.size() && i < index * size; i++) arr.add(all.get(i));
		JsonObject o = new JsonObject();
		o.addProperty("totalCount", all.size());
		o.add("objects", arr);
		o.addProperty("objectType", type);
		return o;
	}

	JsonObject showPage(List<JsonObject> rows, Map<String, String> p, String base) {
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject e : rows) r.add(showJson(e, base));
		return page(r, p, "KalturaMediaListResponse");
	}

	/** The entries a relation table (favorites, shares) links to a user, latest first, once each. */
	List<JsonObject> linked(String table, String uid) {
		List<JsonObject> rel = where(table, x -> s(x, "userId").equals(uid));
		rel.sort(Comparator.comparingLong((JsonObject x) -> n(x, "createdAt")).thenComparingLong(x -> n(x, "id"))
				.reversed());
		List<JsonObject> r = new ArrayList<>();
		for (JsonObject x : rel) {
			JsonObject e = byId("entries", s(x, "entryId"));
			if (e != null && n(e, "status") != 3 && !r.contains(e)) r.add(e);
		}
		return r;
	}

	JsonObject relation(String table, String uid, String entryId) {
		for (JsonObject x : t(table))
			if (s(x, "userId").equals(uid) && s(x, "entryId").equals(entryId)) return x;
		return null;
	}

	JsonObject link(String table, String uid, String entryId) {
		JsonObject x = new JsonObject();
		x.addProperty("userId", uid);
		x.addProperty("entryId", entryId);
		return insert(table, x);
	}

	void unlink(String table, JsonObject x, String counter) {
		t(table).remove(x);
		JsonObject e = byId("entries", s(x, "entryId"));
		if (e != null) e.addProperty(counter, Math.max(0, n(e, counter) - 1));
	}

	JsonObject tokenJson(JsonObject k) {
		JsonObject o = new JsonObject();
		o.addProperty("id", s(k, "id"));
		o.addProperty("tokenId", s(k, "id"));
		o.addProperty("partnerId", "103");
		o.addProperty("userId", s(k, "userId"));
		o.addProperty("fileName", s(k, "fileName"));
		o.addProperty("fileSize", n(k, "fileSize"));
		byte[] b = blobs.get("token:" + s(k, "id"));
		o.addProperty("uploadedFileSize", b == null ? 0 : b.length);
		o.addProperty("status", n(k, "status"));
		o.addProperty("createdAt", n(k, "createdAt"));
		o.addProperty("updatedAt", n(k, "updatedAt"));
		o.addProperty("objectType", "KalturaUploadToken");
		return o;
	}

	static JsonObject listOf(List<JsonObject> l, String type) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		JsonObject o = new JsonObject();
		o.addProperty("totalCount", l.size());
		o.add("objects", a);
		o.addProperty("objectType", type);
		return o;
	}

	JsonObject bannerJson(JsonObject b, String base) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "id", "title", "picture", "url", "description", "weight", "enabled",
				"creatorId", "createdAt", "updaterId", "updatedAt" })
			o.addProperty(k, k.equals("picture") || k.equals("url") ? abs(base, s(b, k)) : s(b, k));
		return o;
	}

	// ------------------------------------------------------------------ SMS codes

	static String[] hashKey(String hashKey) {
		// Base64.DEFAULT breaks lines; a '+' may arrive decoded as a space
		String clean = hashKey.replaceAll("[\\r\\n\\t]", "").trim().replace(' ', '+');
		String text;
		try { text = new String(Base64.getMimeDecoder().decode(clean), StandardCharsets.UTF_8); }
		catch (IllegalArgumentException e) { throw new ApiError("INVALID_HASH_KEY", "验证信息无效"); }
		String[] parts = text.split("\\|", -1);
		if (parts.length != 3) throw new ApiError("INVALID_HASH_KEY", "验证信息无效");
		return parts;
	}

	/** The user id that a valid hash key ("loginId|code|code") names; errors otherwise. */
	String checkHash(String key) {
		String[] h = hashKey(key);
		JsonObject u = userByLogin(h[0]);
		if (u == null) throw new ApiError("INVALID_USER_ID", "用户不存在");
		String code = smsValid.get(s(u, "id"));
		if (code == null || !code.equals(h[1].trim()) || !code.equals(h[2].trim()))
			throw new ApiError("INVALID_VERIFY_CODE", "验证码错误");
		return s(u, "id");
	}

	// ------------------------------------------------------------------ the services

	/** Runs one call; an error comes back as its error object. */
	synchronized JsonElement callSafe(String service, String action, Map<String, String> p, Map<String, Upload> files,
			String ks, String base) {
		JsonElement r;
		try {
			r = call(service == null ? "" : service, action == null ? "" : action, p, files,
					ks == null ? "" : ks.trim(), base);
		} catch (ApiError e) {
			r = e.json();
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = error("INTERNAL_SERVER_ERROR", "服务器内部错误: " + e);
		}
		if (verbose) {
			String out = r.toString();
			System.out.println("[stand-in] " + service + "." + action + " -> "
					+ (out.length() > 160 ? out.substring(0, 160) + "..." : out));
		}
		return r;
	}

	private static JsonPrimitive TRUE() { return new JsonPrimitive(true); }

	JsonElement call(String service, String action, Map<String, String> p, Map<String, Upload> files, String ks,
			String base) {
		String sa = (service + "." + action).toLowerCase(Locale.ROOT);
		switch (sa) {
		// ---------------------------------------------------------- session
		case "session.startwidgetsession": {
			JsonObject o = new JsonObject();
			o.addProperty("partnerId", 103);
			o.addProperty("ks", newKs(""));
			o.addProperty("userId", 0);
			o.addProperty("objectType", "KalturaStartWidgetSessionResponse");
			return o;
		}
		// ---------------------------------------------------------- user
		case "user.loginbyloginid": {
			JsonObject u = userByLogin(need(p, "loginId"));
			if (u == null) throw new ApiError("USER_NOT_FOUND", "用户不存在");
			if (!s(u, "password").equals(p.getOrDefault("password", "")))
				throw new ApiError("USER_WRONG_PASSWORD", "密码错误");
			u.addProperty("lastLoginTime", now());
			return new JsonPrimitive(newKs(s(u, "id")));
		}
		case "user.getbyloginid": {
			String loginId = need(p, "loginId");
			JsonObject u = userByLogin(loginId); // third-party: the bound user or ACCOUNT_NOT_BOUND
			boolean third = !bare(loginId).equals(loginId.trim());
			if (third) return new JsonPrimitive(newKs(s(u, "id")));
			if (u != null) throw new ApiError("USER_EXIST", "用户已存在");
			throw new ApiError("INVALID_USER_ID", "用户不存在");
		}
		case "user.get": {
			if (p.containsKey("userId") && !p.get("userId").isEmpty()) {
				JsonObject u = byId("users", p.get("userId").trim());
				if (u == null) throw new ApiError("INVALID_USER_ID", "用户不存在");
				return userJson(u, base);
			}
			return userJson(me(ks), base);
		}
		case "user.getbyscreenname": {
			String name = p.containsKey("screenname") ? p.get("screenname") : p.get("screenName");
			if (name == null || name.trim().isEmpty())
				throw new ApiError("MISSING_MANDATORY_PARAMETER", "请输入昵称");
			if (userByName(name.trim()) != null) throw new ApiError("SCREEN_NAME_INUSE", "昵称已被使用");
			return TRUE();
		}
		case "user.add": {
			String id = need(p, "user:id").trim();
			if (byId("users", id) != null) throw new ApiError("DUPLICATE_USER_BY_ID", "该手机号已注册");
			if (p.getOrDefault("user:password", "").isEmpty())
				throw new ApiError("PASSWORD_STRUCTURE_INVALID", "请输入密码");
			String name = need(p, "user:screenName").trim();
			if (userByName(name) != null) throw new ApiError("SCREEN_NAME_INUSE", "昵称已被使用");
			JsonObject u = new JsonObject();
			u.addProperty("id", id);
			u.addProperty("password", p.get("user:password"));
			u.addProperty("roleIds", p.getOrDefault("user:roleIds", "27"));
			applyUserFields(u, p, true);
			return userJson(insert("users", u), base);
		}
		case "user.update": {
			JsonObject u = p.containsKey("userId") && !p.get("userId").isEmpty()
					? byId("users", p.get("userId").trim()) : me(ks);
			if (u == null) throw new ApiError("INVALID_USER_ID", "用户不存在");
			applyUserFields(u, p, false);
			u.addProperty("updatedAt", now());
			return userJson(u, base);
		}
		case "user.apply": {
			JsonObject u = me(ks);
			String state = NIUREN.equals(s(u, "roleNames")) ? "approved" : s(u, "applyState");
			String step = p.getOrDefault("step", "").trim();
			if (step.equals("1")) {
				switch (state) {
				case "approved": throw new ApiError("ALREADY_BIGSHOT", "你已经是牛人");
				case "waiting": throw new ApiError("WAITING_FOR_BIGSHOT", "牛人申请审核中");
				case "rejected": throw new ApiError("BIGSHOT_REJECTED", "牛人申请未通过");
				default: throw new ApiError("SHOW_APPLY_FORM", "请填写牛人申请表");
				}
			}
			if (!step.equals("2")) throw new ApiError("INVALID_PARAM", "参数 step 应为 1 或 2");
			if (!state.equals("approved")) {
				u.addProperty("applyState", "waiting");
				u.addProperty("appliedAt", now());
			}
			return TRUE();
		}
		case "user.signin": {
			JsonObject u = me(ks);
			ZoneId z = ZoneId.systemDefault();
			LocalDate last = Instant.ofEpochSecond(n(u, "signinedAt")).atZone(z).toLocalDate();
			if (n(u, "signinedAt") != 0 && last.equals(LocalDate.now(z)))
				throw new ApiError("DUPLICATE_SIGN_IN", "今天已经签到过了");
			u.addProperty("signinedAt", now());
			u.addProperty("balance", n(u, "balance") + SIGNIN_REWARD);
			message(s(u, "id"), "签到成功，获得" + SIGNIN_REWARD + "牛丸");
			return new JsonPrimitive(ks);
		}
		case "user.feedback": {
			JsonObject u = meOrNull(ks);
			String msg = p.getOrDefault("msg", "").trim();
			if (msg.isEmpty()) throw new ApiError("MISSING_MANDATORY_PARAMETER", "请输入反馈内容");
			JsonObject f = new JsonObject();
			f.addProperty("userId", s(u, "id"));
			f.addProperty("msg", msg);
			f.addProperty("contact", p.getOrDefault("contact", ""));
			insert("feedback", f);
			return TRUE();
		}
		case "user.valiinventioncode": {
			JsonObject u = me(ks);
			String code = p.getOrDefault("code", "").trim();
			if (code.isEmpty()) throw new ApiError("INVENT_CODE_MISSING", "请输入邀请码");
			if (code.equalsIgnoreCase(s(u, "invitecode"))) throw new ApiError("INVENT_BY_SELF", "自己不能邀请自己");
			List<JsonObject> by = where("users", x -> s(x, "invitecode").equalsIgnoreCase(code));
			if (by.isEmpty()) throw new ApiError("INVENTION_CODE_NOT_FOUND", "邀请码不存在");
			if (!s(u, "invitedBy").isEmpty()) throw new ApiError("INVENTION_CODE_USED", "你已经填写过邀请码");
			JsonObject inviter = by.get(0);
			u.addProperty("invitedBy", s(inviter, "id"));
			u.addProperty("balance", n(u, "balance") + INVITE_REWARD);
			inviter.addProperty("balance", n(inviter, "balance") + INVITE_REWARD);
			JsonObject inv = new JsonObject();
			inv.addProperty("userId", s(u, "id"));
			inv.addProperty("inviterId", s(inviter, "id"));
			inv.addProperty("code", code);
			insert("invites", inv);
			message(s(u, "id"), "填写邀请码成功，获得" + INVITE_REWARD + "牛丸");
			message(s(inviter, "id"), s(u, "screenName") + " 填写了你的邀请码，你获得" + INVITE_REWARD + "牛丸");
			return TRUE();
		}
		case "user.listunread": {
			String uid = s(me(ks), "id");
			List<JsonObject> l = where("messages", m -> s(m, "userId").equals(uid) && !m.get("read").getAsBoolean());
			l.sort(Comparator.comparingLong((JsonObject m) -> n(m, "createdAt")).thenComparingLong(m -> n(m, "id")));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject m : l) {
				m.addProperty("read", true);
				JsonObject o = new JsonObject();
				o.addProperty("id", s(m, "id"));
				o.addProperty("message", s(m, "message"));
				o.addProperty("created_at", fmt(n(m, "createdAt"), "yyyy-MM-dd HH:mm:ss"));
				out.add(o);
			}
			return listOf(out, "KalturaMessageListResponse");
		}
		case "user.resetpassword": {
			String email = p.containsKey("email") ? p.get("email") : need(p, "loginId");
			JsonObject u = userByLogin(email);
			if (u == null) throw new ApiError("INVALID_USER_ID", "用户不存在");
			String code = String.format("%06d", rnd.nextInt(1000000));
			smsIssued.put(s(u, "id"), code);
			smsValid.put(s(u, "id"), code);
			System.out.println("[stand-in sms] to " + s(u, "id") + ": 验证码 " + code);
			return TRUE();
		}
		case "user.verifycheck":
			checkHash(p.containsKey("hashkey") ? p.get("hashkey") : need(p, "hashKey"));
			return TRUE();
		case "user.setinitialpassword": {
			String uid = checkHash(p.containsKey("hashKey") ? p.get("hashKey") : need(p, "hashkey"));
			String pwd = p.getOrDefault("newPassword", "");
			if (pwd.isEmpty()) throw new ApiError("PASSWORD_STRUCTURE_INVALID", "请输入新密码");
			byId("users", uid).addProperty("password", pwd);
			smsValid.remove(uid);
			return TRUE();
		}
		// ---------------------------------------------------------- category
		case "category.list": {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject c : t("categories")) {
				JsonObject o = categoryJson(c);
				if (p.containsKey("filter:depthEqual") && n(o, "depth") != num(p, "filter:depthEqual", 0)) continue;
				l.add(o);
			}
			return page(l, p, "KalturaCategoryListResponse");
		}
		// ---------------------------------------------------------- media
		case "media.list": {
			String creator = p.getOrDefault("filter:creatorIdEqual", "").trim();
			String like = p.getOrDefault("filter:nameLike", "").trim().toLowerCase(Locale.ROOT);
			Set<String> catSet = new HashSet<>();
			for (String c : p.getOrDefault("filter:categoryAncestorIdIn", "").split(","))
				if (!c.trim().isEmpty()) catSet.add(c.trim());
			List<JsonObject> l = where("entries", e -> (creator.isEmpty() ? visible(e)
					: s(e, "creatorId").equals(creator) && n(e, "status") != 3)
					&& (like.isEmpty() || s(e, "name").toLowerCase(Locale.ROOT).contains(like))
					&& (catSet.isEmpty() || inCategory(e, catSet)));
			String order = p.getOrDefault("filter:orderBy", "-recent").trim();
			String key = order.replaceFirst("^[-+]", "");
			key = key.equals("recent") || key.isEmpty() ? "createdAt" : key.equals("views") ? "plays" : key;
			final String k = key;
			Comparator<JsonObject> cmp = Comparator.comparingLong((JsonObject e) -> n(e, k))
					.thenComparingLong(e -> n(e, "intId"));
			l.sort(order.startsWith("+") ? cmp : cmp.reversed());
			return showPage(l, p, base);
		}
		case "media.get":
			return showJson(entry(p, "entryId"), base);
		case "media.incplays": {
			JsonObject e = entry(p, "entryId");
			e.addProperty("plays", n(e, "plays") + 1);
			return TRUE();
		}
		case "media.add": {
			JsonObject u = me(ks);
			String cats = p.getOrDefault("entry:categoriesIds", "").trim();
			for (String c : cats.split(","))
				if (!c.trim().isEmpty() && byId("categories", c.trim()) == null)
					throw new ApiError("CATEGORY_NOT_FOUND", "分类不存在: " + c.trim());
			JsonObject e = new JsonObject();
			String id;
			do { id = "0_" + hex(4); } while (byId("entries", id) != null);
			e.addProperty("id", id);
			e.addProperty("name", p.getOrDefault("entry:name", "").trim());
			e.addProperty("description", p.getOrDefault("entry:description", ""));
			e.addProperty("tags", p.getOrDefault("entry:tags", ""));
			e.addProperty("categoriesIds", cats.replaceAll("\\s", ""));
			e.addProperty("creatorId", s(u, "id"));
			e.addProperty("mediaType", num(p, "entry:mediaType", 1));
			e.addProperty("status", 7);
			e.addProperty("moderationStatus", 1);
			return showJson(insert("entries", e), base);
		}
		// Kaltura converts the upload before it marks the entry ready, but here the entry becomes
		// status 2 at once. Its size, dimensions and duration are read straight from the uploaded
		// MP4 bytes by probeMp4.
		case "media.addcontent": {
			JsonObject e = entry(p, "entryId");
			String tid = need(p, "resource:token");
			JsonObject k = byId("uploadTokens", tid.trim());
			if (k == null) throw new ApiError("UPLOAD_TOKEN_NOT_FOUND", "上传令牌不存在");
			byte[] b = blobs.get("token:" + s(k, "id"));
			if (b == null || b.length == 0) throw new ApiError("UPLOAD_TOKEN_NOT_READY", "文件尚未上传");
			blobs.put("entry:" + s(e, "id"), b);
			long[] v = probeMp4(b);
			e.addProperty("fileSize", b.length);
			e.addProperty("width", v[0]);
			e.addProperty("height", v[1]);
			e.addProperty("msDuration", v[2]);
			e.addProperty("duration", (v[2] + 500) / 1000);
			e.addProperty("status", 2);
			e.addProperty("moderationStatus", 6);
			e.addProperty("updatedAt", now());
			k.addProperty("status", 3);
			k.addProperty("entryId", s(e, "id"));
			return showJson(e, base);
		}
		// ---------------------------------------------------------- uploadToken
		case "uploadtoken.add": {
			JsonObject u = me(ks);
			JsonObject k = new JsonObject();
			k.addProperty("id", "1_" + hex(8));
			k.addProperty("userId", s(u, "id"));
			k.addProperty("fileName", p.getOrDefault("uploadToken:fileName", p.getOrDefault("fileName", "")));
			k.addProperty("fileSize", num(p, "uploadToken:fileSize", num(p, "fileSize", 0)));
			k.addProperty("status", 0);
			k.addProperty("updatedAt", now());
			return tokenJson(insert("uploadTokens", k));
		}
		case "uploadtoken.get": {
			JsonObject k = byId("uploadTokens", need(p, "uploadTokenId").trim());
			if (k == null) throw new ApiError("UPLOAD_TOKEN_NOT_FOUND", "上传令牌不存在");
			return tokenJson(k);
		}
		case "uploadtoken.list": {
			JsonObject u = me(ks);
			long st = num(p, "filter:statusEqual", -1);
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject k : where("uploadTokens", x -> s(x, "userId").equals(s(u, "id"))
					&& (st < 0 || n(x, "status") == st)))
				l.add(tokenJson(k));
			return page(l, p, "KalturaUploadTokenListResponse");
		}
		case "uploadtoken.upload": {
			JsonObject k = byId("uploadTokens", need(p, "uploadTokenId").trim());
			if (k == null) throw new ApiError("UPLOAD_TOKEN_NOT_FOUND", "上传令牌不存在");
			if (n(k, "status") == 3) throw new ApiError("UPLOAD_TOKEN_CLOSED", "上传令牌已使用");
			Upload f = files.get("fileData");
			if (f == null) throw new ApiError("MISSING_MANDATORY_PARAMETER", "缺少文件 fileData");
			byte[] old = blobs.getOrDefault("token:" + s(k, "id"), new byte[0]);
			boolean resume = "1".equals(p.get("resume")) || "true".equalsIgnoreCase(p.get("resume"));
			byte[] nb = f.bytes;
			if (resume) {
				long at = num(p, "resumeAt", old.length);
				if (at < 0 || at > old.length) throw new ApiError("UPLOAD_TOKEN_RESUME_ERROR", "续传位置无效");
				nb = Arrays.copyOf(old, (int) at + f.bytes.length);
				System.arraycopy(f.bytes, 0, nb, (int) at, f.bytes.length);
			}
			blobs.put("token:" + s(k, "id"), nb);
			if (s(k, "fileName").isEmpty()) k.addProperty("fileName", f.fileName);
			boolean last = !"0".equals(p.get("finalChunk")) && !"false".equalsIgnoreCase(p.get("finalChunk"));
			k.addProperty("status", last && (n(k, "fileSize") <= 0 || nb.length >= n(k, "fileSize")) ? 2 : 1);
			k.addProperty("updatedAt", now());
			return tokenJson(k);
		}
		// ---------------------------------------------------------- document
		case "document.upload": {
			Upload f = files.get("fileData");
			if (f == null) throw new ApiError("MISSING_MANDATORY_PARAMETER", "缺少文件 fileData");
			String ext = f.fileName.contains(".") ? f.fileName.substring(f.fileName.lastIndexOf('.') + 1) : "";
			ext = ext.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
			if (ext.isEmpty() || ext.length() > 5) ext = "jpg";
			String file = hex(8) + "." + ext;
			blobs.put("doc:" + file, f.bytes);
			String url = base + "/content/doc/" + file;
			JsonObject d = new JsonObject();
			d.addProperty("id", file);
			d.addProperty("fileName", f.fileName);
			d.addProperty("size", f.bytes.length);
			d.addProperty("userId", s(meOrNull(ks), "id"));
			d.addProperty("url", url);
			insert("documents", d);
			return new JsonPrimitive(url);
		}
		// ---------------------------------------------------------- comment
		case "comment.list": {
			String subject = p.getOrDefault("subjectId", p.getOrDefault("filter:subjectIdEqual", "")).trim();
			List<JsonObject> l = where("comments", c -> s(c, "subjectId").equals(subject));
			l.sort(Comparator.comparingLong((JsonObject c) -> n(c, "createdAt")).thenComparingLong(c -> n(c, "id"))
					.reversed());
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : l) {
				JsonObject u = byId("users", s(c, "userId"));
				JsonObject o = new JsonObject();
				o.addProperty("id", s(c, "id"));
				o.addProperty("subjectId", s(c, "subjectId"));
				o.addProperty("comment", s(c, "comment"));
				o.addProperty("createdAt", fmt(n(c, "createdAt"), "yyyy-MM-dd HH:mm"));
				o.addProperty("creatorId", s(c, "userId"));
				o.addProperty("kuserId", s(c, "userId"));
				o.addProperty("creator", s(u, "screenName"));
				o.addProperty("creatorPic", abs(base, s(u, "thumbnailUrl")));
				out.add(o);
			}
			return page(out, p, "KalturaCommentListResponse");
		}
		case "comment.add": {
			JsonObject u = meOrNull(ks);
			if (u == null || "10000000000".equals(s(u, "id"))) {
				JsonObject byParam = byId("users", p.getOrDefault("comment:kuserId", ""));
				if (byParam != null) u = byParam;
			}
			if (u == null) u = me(ks);
			String subject = need(p, "comment:subjectId").trim();
			String text = p.getOrDefault("comment:comment", "").trim();
			if (text.isEmpty()) throw new ApiError("MISSING_MANDATORY_PARAMETER", "请输入评论内容");
			List<JsonObject> es = where("entries", e -> s(e, "intId").equals(subject) && n(e, "status") != 3);
			if (es.isEmpty()) throw new ApiError("ENTRY_ID_NOT_FOUND", "视频不存在");
			JsonObject c = new JsonObject();
			c.addProperty("entryId", s(es.get(0), "id"));
			c.addProperty("userId", s(u, "id"));
			c.addProperty("comment", text);
			c = insert("comments", c);
			JsonObject o = new JsonObject();
			o.addProperty("id", s(c, "id"));
			o.addProperty("subjectId", subject);
			o.addProperty("comment", text);
			o.addProperty("createdAt", fmt(n(c, "createdAt"), "yyyy-MM-dd HH:mm"));
			o.addProperty("creatorId", s(u, "id"));
			o.addProperty("kuserId", s(u, "id"));
			o.addProperty("creator", s(u, "screenName"));
			o.addProperty("creatorPic", abs(base, s(u, "thumbnailUrl")));
			return o;
		}
		// ---------------------------------------------------------- like_like
		case "like_like.checklikeexists":
			return new JsonPrimitive(relation("likes", s(me(ks), "id"), s(entry(p, "entryId"), "id")) != null);
		case "like_like.like": {
			String uid = s(me(ks), "id"), eid = s(entry(p, "entryId"), "id");
			if (relation("likes", uid, eid) != null) throw new ApiError("ALREADY_LIKED", "已赞");
			link("likes", uid, eid);
			return TRUE();
		}
		case "like_like.unlike": {
			JsonObject x = relation("likes", s(me(ks), "id"), s(entry(p, "entryId"), "id"));
			if (x == null) throw new ApiError("LIKE_NOT_FOUND", "还没有赞过");
			unlink("likes", x, "votes");
			return TRUE();
		}
		// ---------------------------------------------------------- favorite_favorite
		case "favorite_favorite.checkfavoriteexists":
			return new JsonPrimitive(relation("favorites", s(me(ks), "id"), s(entry(p, "entryId"), "id")) != null);
		case "favorite_favorite.favorite": {
			String uid = s(me(ks), "id"), eid = s(entry(p, "entryId"), "id");
			if (relation("favorites", uid, eid) != null)
				throw new ApiError("USER_FAVORITE_FOR_ENTRY_ALREADY_EXISTS", "已经收藏过了");
			link("favorites", uid, eid);
			return TRUE();
		}
		case "favorite_favorite.unfavorite": {
			JsonObject x = relation("favorites", s(me(ks), "id"), s(entry(p, "entryId"), "id"));
			if (x == null) throw new ApiError("USER_FAVORITE_FOR_ENTRY_NOT_FOUND", "还没有收藏");
			unlink("favorites", x, "favorite_cnt");
			return TRUE();
		}
		case "favorite_favorite.share":
			link("shares", s(me(ks), "id"), s(entry(p, "entryId"), "id"));
			return TRUE();
		case "favorite_favorite.myfavorite":
			return showPage(linked("favorites", s(me(ks), "id")), p, base);
		case "favorite_favorite.listshare": {
			String uid = p.getOrDefault("filter:creatorIdEqual", "").trim();
			return showPage(linked("shares", uid.isEmpty() ? s(me(ks), "id") : uid), p, base);
		}
		// ---------------------------------------------------------- playlist, slider, search
		case "playlist.execute": {
			JsonObject pl = byId("playlists", need(p, "id").trim());
			if (pl == null) throw new ApiError("INVALID_PLAYLIST_ID", "播放列表不存在");
			JsonArray a = new JsonArray();
			for (JsonElement id : pl.getAsJsonArray("entryIds")) {
				JsonObject e = byId("entries", id.getAsString());
				if (e != null && visible(e)) a.add(showJson(e, base));
			}
			return a;
		}
		case "slider.list":
		case "search.hot": {
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject b : t(sa.startsWith("slider") ? "sliders" : "hotwords"))
				if (!"0".equals(s(b, "enabled"))) l.add(bannerJson(b, base));
			return listOf(l, sa.startsWith("slider") ? "KalturaSliderListResponse" : "KalturaHotSearchListResponse");
		}
		// ---------------------------------------------------------- withdraw
		case "withdraw.add": {
			JsonObject u = me(ks);
			String alipay = p.getOrDefault("withdraw:alipay", "").trim(), name = p.getOrDefault("withdraw:name", "").trim();
			if (alipay.isEmpty()) throw new ApiError("MISSING_MANDATORY_PARAMETER", "请输入帐号");
			if (name.isEmpty()) throw new ApiError("MISSING_MANDATORY_PARAMETER", "请输入姓名");
			long sum = num(p, "withdraw:sum", 0);
			long credit = num(p, "withdraw:credit", sum * 100);
			if (sum < 10 || credit < 1000) throw new ApiError("WITHDRAW_AMOUNT_TOO_SMALL", "10元起提");
			if (credit > n(u, "balance")) throw new ApiError("INSUFFICIENT_BALANCE", "余额不足");
			u.addProperty("balance", n(u, "balance") - credit);
			JsonObject w = new JsonObject();
			w.addProperty("userId", s(u, "id"));
			w.addProperty("alipay", alipay);
			w.addProperty("name", name);
			w.addProperty("sum", sum);
			w.addProperty("credit", credit);
			w.addProperty("status", "pending");
			insert("withdrawals", w);
			return TRUE();
		}
		default:
			throw new ApiError("SERVICE_ACTION_NOT_FOUND", "未知的接口 " + service + "." + action);
		}
	}

	/** Writes the user:* fields the app sends (checked first, then all written). */
	private void applyUserFields(JsonObject u, Map<String, String> p, boolean adding) {
		Map<String, String> set = new LinkedHashMap<>();
		String uid = s(u, "id");
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().startsWith("user:")) continue;
			String f = e.getKey().substring(5), v = e.getValue();
			switch (f) {
			case "screenName":
				v = v.trim();
				if (v.isEmpty()) throw new ApiError("MISSING_MANDATORY_PARAMETER", "昵称不能为空");
				JsonObject other = userByName(v);
				if (other != null && !s(other, "id").equals(uid)) throw new ApiError("SCREEN_NAME_INUSE", "昵称已被使用");
				set.put(f, v);
				break;
			case "gender":
			case "dateOfBirth":
				set.put(f, String.valueOf(num(p, e.getKey(), 0)));
				break;
			case "qq":
			case "weibo":
			case "weixin": {
				String open = bare(v);
				for (JsonObject x : t("users"))
					if (!open.isEmpty() && !s(x, "id").equals(uid) && bare(s(x, f)).equals(open))
						throw new ApiError("ACCOUNT_ALREADY_BOUND", "该账号已绑定其他用户");
				set.put(f, open);
				break;
			}
			case "description":
			case "aboutMe":
				set.put("aboutMe", v);
				break;
			case "image_urls":
			case "urlList":
				set.put("urlList", v);
				break;
			case "city":
			case "thumbnailUrl":
			case "signature":
			case "tags":
			case "profession":
			case "fullName":
			case "email":
				set.put(f, v);
				break;
			default: // objectType, id, password, roleIds, ... are not changed here
			}
		}
		for (Map.Entry<String, String> e : set.entrySet()) {
			if (e.getKey().equals("gender") || e.getKey().equals("dateOfBirth"))
				u.addProperty(e.getKey(), Long.parseLong(e.getValue()));
			else u.addProperty(e.getKey(), e.getValue());
		}
	}

	/** Width, height and milliseconds from an MP4's tkhd/mvhd boxes; zeros when absent. */
	static long[] probeMp4(byte[] b) {
		long w = 0, h = 0, ms = 0;
		for (int i = 4; i + 8 < b.length; i++) {
			if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd' && ms == 0) {
				int v = b[i + 4], o = i + 8 + (v == 1 ? 16 : 8);
				long scale = u32(b, o), dur = v == 1 ? (u32(b, o + 4) << 32 | u32(b, o + 8)) : u32(b, o + 4);
				if (scale > 0) ms = dur * 1000 / scale;
			} else if (b[i] == 't' && b[i + 1] == 'k' && b[i + 2] == 'h' && b[i + 3] == 'd' && w == 0) {
				int o = i + 4 + (b[i + 4] == 1 ? 88 : 76);
				if (o + 8 <= b.length) { w = u32(b, o) >>> 16; h = u32(b, o + 4) >>> 16; }
			}
		}
		return new long[] { w, h, ms };
	}

	private static long u32(byte[] b, int o) {
		if (o < 0 || o + 4 > b.length) return 0;
		return ((b[o] & 0xffL) << 24) | ((b[o + 1] & 0xffL) << 16) | ((b[o + 2] & 0xffL) << 8) | (b[o + 3] & 0xffL);
	}

}
