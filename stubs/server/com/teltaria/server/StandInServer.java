/*
 * Stand-in for the app's HTTP backend (the real server cannot be had), rebuilt small from the
 * app's Api classes: every endpoint the app calls, doing the real work on in-memory state
 * (accounts, tokens, verify codes, profiles, friends, posts, comments, likes, notifications,
 * encounters, mines, blacklists, uploads). Verify codes are not sent by SMS: each
 * one is written to the log (System.out) and can be read with lastCode(mobile). For every account
 * it provisions an XMPP account on this machine's prosody and sends the server-originated XMPP
 * messages through XmppBridge.
 *
 * Start alone: java -cp <test-classes:gson:smack> com.teltaria.server.StandInServer [port]
 * (port: first arg, else system property server.port, else 8090). In tests:
 * StandInServer.start(0) returns the bound port; StandInServer.stop() ends it.
 * Weibo itself is not asked: the friends of a Weibo account are read from the system property
 * weibo.friends.<weibo_id> = "<weibo_id>:<name>,..." (used by /user/list).
 */
package com.teltaria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltaria.server.Http.ApiError;
import com.teltaria.server.Http.Extra;
import com.teltaria.server.Http.Part;
import com.teltaria.server.Http.Req;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.teltaria.server.Http.obj;

/**
 * Answers the app's HTTP calls from maps held in one StandInServer instance, which the static
 * start and stop replace and close. Each request outside /files/ goes to the route registered for
 * its path, with one trailing slash removed. The caller is found through the token parameter. The
 * route then runs while the request holds the instance's monitor, so routes, serveFile and the
 * XmppBridge callbacks nearFieldRecipients and isUser all use the maps under that one lock. A
 * route's result is wrapped as status 1 with data. An ApiError becomes status 0 with its message
 * and drops the XMPP pushes the route queued through push. Otherwise those pushes run only after
 * the JSON answer has been sent.
 */
public class StandInServer {

	/** Message that the app turns into a forced logout. */
	static final String NOT_LOGGED_IN = "请先登录";
	/** The session id of the near-field group chat (ChatSession.nearFieldChatId). */
	static final long NEAR_FIELD_CHAT_ID = 100000001L;

	static final double ENCOUNTER_METRES = 500;
	static final double MINE_METRES = 100;
	static final int NEAR_FIELD_RANGE_METRES = 200;
	static final double MAP_USER_METRES = 5000;
	/** A location older than this does not count for encounters and near-field chat. */
	static final long RECENT_MS = 60L * 60 * 1000;

	/**
	 * Uids are unique for the whole JVM, so every server instance gets fresh XMPP accounts. The start
	 * depends on the clock, so a new run does not walk through the accounts earlier runs left in
	 * prosody (one XMPP connection per taken uid made a login slower with every run). Instant, not
	 * System.currentTimeMillis, which Robolectric's fake clock answers inside tests.
	 */
	private static final AtomicLong UID_SEQ = new AtomicLong(10000 + java.time.Instant.now().getEpochSecond() % 1000000 * 100);

	private static StandInServer running;

	// ---------------------------------------------------------------- static facade

	/** Starts the stand-in on port (0 = a free port) and returns the bound port. */
	public static synchronized int start(int port) throws IOException {
		if (running != null) {
			running.shutdown();
		}
		running = new StandInServer();
		return running.listen(port);
	}

	public static synchronized void stop() {
		if (running != null) {
			running.shutdown();
			running = null;
		}
	}

	/** The last verify code sent to a mobile (or e-mail account), or null. */
	public static String lastCode(String mobile) {
		StandInServer s = running;
		if (s == null || mobile == null) {
			return null;
		}
		synchronized (s) {
			return s.codes.get(mobile.trim().toLowerCase(Locale.ROOT));
		}
	}

	/** The base URL of the running stand-in, e.g. http://127.0.0.1:8090. */
	public static String baseUrl() {
		StandInServer s = running;
		return s == null ? null : s.base;
	}

	/**
	 * Starts this machine's prosody with stubs/prosody/start.sh (it returns at once when prosody
	 * already accepts on its port). The script is looked up under the working directory.
	 */
	public static void startProsody() throws IOException, InterruptedException {
		File script = new File(System.getProperty("prosody.script", "stubs/prosody/start.sh"));
		Process p = new ProcessBuilder("bash", script.getAbsolutePath()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("prosody did not start (" + script + ")");
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8090);
		int bound = start(port);
		log("listening on http://127.0.0.1:" + bound);
	}

	static void log(String s) {
		System.out.println("[stand-in] " + s);
	}

	// ---------------------------------------------------------------- state

	private HttpServer http;
	private ExecutorService pool;
	private String base;
	private XmppBridge xmpp;
	private final SecureRandom random = new SecureRandom();

	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Long> tokens = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	/** rel.get(a).get(b) = relation code of a towards b. */
	private final Map<Long, Map<Long, Integer>> rel = new HashMap<>();
	/** When a's relation towards b last changed. */
	private final Map<Long, Map<Long, Long>> relTime = new HashMap<>();
	private final Map<Long, Map<Long, String>> remarks = new HashMap<>();
	private final Map<Long, Set<Long>> intimate = new HashMap<>();
	private final Map<Long, Set<Long>> blacklist = new HashMap<>();
	private final Map<Long, Set<Long>> encounterBlacklist = new HashMap<>();
	private final Map<Long, Post> posts = new LinkedHashMap<>();
	private final Map<Long, Comment> comments = new LinkedHashMap<>();
	private final Map<Long, Notice> notices = new LinkedHashMap<>();
	private final Map<Long, Encounter> encounters = new LinkedHashMap<>();
	private final List<Map<String, Object>> spamReports = new ArrayList<>();
	private final Map<String, byte[]> fileBytes = new HashMap<>();
	private final Map<String, String> fileTypes = new HashMap<>();
	private final Map<String, Route> routes = new HashMap<>();
	private final Set<String> publicRoutes = new HashSet<>();

	private long postSeq = 0;
	private long commentSeq = 0;
	/** One sequence for timeline and friend notices: both are deleted through the same call. */
	private long noticeSeq = 0;
	private long encounterSeq = 0;
	private long fileSeq = 0;
	private long lastTick = 0;

	static final class User {
		long uid;
		String mobile;
		String mobilePrefix;
		String email;
		String password;
		String displayName = "";
		/** "" until one is uploaded: the app compares the avatar URL without a null check. */
		String avatar = "";
		String cover;
		int gender;
		long birthday;
		String introduction = "";
		String mixinNumber;
		String profession = "";
		String company = "";
		String school = "";
		int isAnonymous;
		/** null (left out of the JSON) until one is set: the app shows 匿名 only for null. */
		String nfNickname;
		int authEncount = 1;
		int authFriendRequest = 1;
		int authComment = 1;
		int authNfchat = 1;
		String qqId;
		String qqToken;
		String qqNickname;
		String weiboId;
		String weiboToken;
		String weiboNickname;
		long weiboExpire;
		String baiduChannelId;
		String baiduUserId;
		String xmppPassword;
		boolean hasLocation;
		double lat;
		double lng;
		long locationTime;
		double travelKm;
		int visible = 1;
		long profileTime;
		final List<String[]> contacts = new ArrayList<>();
		final Map<Integer, Mine> mines = new TreeMap<>();
	}

	static final class Post {
		long id;
		long uid;
		String text;
		long createTime;
		long lastUpdateTime;
		int permission;
		long tagId;
		final List<Map<String, Object>> pics = new ArrayList<>();
		final List<Long> atUids = new ArrayList<>();
		final LinkedHashSet<Long> likes = new LinkedHashSet<>();
	}

	static final class Comment {
		long id;
		long postId;
		long uid;
		String text;
		long createTime;
		long replyToUid;
	}

	/** kind "timeline" or "friend". */
	static final class Notice {
		long id;
		String kind;
		long uid;
		long senderUid;
		long objectId;
		long commentId;
		int type;
		String typeRemark;
		String message;
		long createTime;
		long lastUpdateTime;
	}

	static final class Encounter {
		long id;
		long owner;
		long other;
		long time;
		long lastUpdateTime;
		double lat;
		double lng;
		double distanceKm;
		int type;
		int flag;
		int status;
	}

	static final class Mine {
		int flag;
		double lat;
		double lng;
		long createTime;
	}

	interface Route {
		Object handle(Req r, User me) throws Exception;
	}

	// ---------------------------------------------------------------- http

	private int listen(int port) throws IOException {
		registerRoutes();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
		int bound = http.getAddress().getPort();
		base = "http://127.0.0.1:" + bound;
		xmpp = new XmppBridge(this);
		xmpp.start();
		return bound;
	}

	private void shutdown() {
		if (xmpp != null) {
			xmpp.stop();
		}
		if (http != null) {
			http.stop(0);
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring(7));
				return;
			}
			Req r = new Req(ex);
			Route route = routes.get(path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path);
			if (route == null) {
				log(r.method + " " + path + " -> no such endpoint");
				Http.sendJson(ex, obj("status", 0, "msg", "接口不存在: " + path));
				return;
			}
			Map<String, Object> out;
			List<Runnable> after = new ArrayList<>();
			synchronized (this) {
				pendingXmpp = after;
				try {
					User me = auth(r);
					if (me == null && !publicRoutes.contains(path)) {
						throw new ApiError(NOT_LOGGED_IN);
					}
					Object result = route.handle(r, me);
					out = new LinkedHashMap<>();
					out.put("status", 1);
					if (result instanceof Extra) {
						out.put("data", ((Extra) result).data);
						out.putAll(((Extra) result).extra);
					} else {
						out.put("data", result == null ? new LinkedHashMap<>() : result);
					}
				} catch (ApiError e) {
					after.clear();
					out = obj("status", 0, "msg", e.getMessage());
				} finally {
					pendingXmpp = null;
				}
			}
			log(r.method + " " + path + " " + r.params.keySet() + (r.files.isEmpty() ? "" : " files=" + r.files.size())
					+ " -> status " + out.get("status") + (out.containsKey("msg") ? " " + out.get("msg") : ""));
			Http.sendJson(ex, out);
			for (Runnable x : after) {
				x.run();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			Http.sendJson(ex, obj("status", 0, "msg", "服务器错误: " + e));
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] b;
		String type;
		synchronized (this) {
			b = fileBytes.get(name);
			type = fileTypes.get(name);
		}
		if (b == null) {
			Http.send(ex, 404, "text/plain", "not found".getBytes());
		} else {
			Http.send(ex, 200, type, b);
		}
	}

	/** The user of the request's token parameter (HttpClient sends one with every call once logged in), or null. */
	private User auth(Req r) {
		Long uid = tokens.get(r.str("token"));
		return uid == null ? null : users.get(uid);
	}

	private void route(String path, boolean needsLogin, Route route) {
		routes.put(path, route);
		if (!needsLogin) {
			publicRoutes.add(path);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Strictly increasing epoch ms, so cursors and last_update_time always move. */
	private long tick() {
		long now = System.currentTimeMillis();
		lastTick = Math.max(now, lastTick + 1);
		return lastTick;
	}

	private String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	private String randomToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static String norm(String account) {
		return account == null ? null : account.trim().toLowerCase(Locale.ROOT);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private User user(long uid) {
		User u = users.get(uid);
		if (u == null) {
			throw new ApiError("用户不存在");
		}
		return u;
	}

	/**
	 * The uid a request is about: its uid parameter. The client sends its own uid unless the Api
	 * class has a uid field of its own.
	 */
	private long targetUid(Req r) {
		return r.longValue("uid", 0);
	}

	private User findBy(Predicate<User> p) {
		for (User u : users.values()) {
			if (p.test(u)) {
				return u;
			}
		}
		return null;
	}

	private User byAccount(String account) {
		String a = norm(account);
		if (a == null) {
			return null;
		}
		return findBy(u -> a.equals(norm(u.mobile)) || a.equals(norm(u.email)));
	}

	private String newCode(String account) {
		String code = randomDigits(6);
		codes.put(norm(account), code);
		log("verify code for " + account + ": " + code);
		return code;
	}

	private void checkCode(String account, String code) {
		String expected = account == null ? null : codes.get(norm(account));
		if (expected == null || code == null || !expected.equals(code.trim())) {
			throw new ApiError("验证码错误");
		}
	}

	private User newUser() {
		User u = new User();
		u.uid = UID_SEQ.incrementAndGet();
		if (u.uid == NEAR_FIELD_CHAT_ID) {
			u.uid = UID_SEQ.incrementAndGet();
		}
		u.xmppPassword = randomToken().substring(0, 12);
		while (!xmpp.provision(u.uid, u.xmppPassword)) {
			// an account of that name is left in prosody from an earlier run: take the next uid
			u.uid = UID_SEQ.incrementAndGet();
		}
		u.mixinNumber = String.valueOf(6000000 + u.uid);
		u.profileTime = tick();
		users.put(u.uid, u);
		log("new account uid=" + u.uid);
		return u;
	}

	/** Gives the user a new token; earlier tokens of the user stop working (logged in elsewhere). */
	private String newToken(User u) {
		tokens.values().removeIf(x -> x == u.uid);
		String t = randomToken();
		tokens.put(t, u.uid);
		return t;
	}

	private String tokenOf(User u) {
		for (Map.Entry<String, Long> e : tokens.entrySet()) {
			if (e.getValue() == u.uid) {
				return e.getKey();
			}
		}
		return null;
	}

	int rel(long a, long b) {
		if (a == b) {
			return 3;
		}
		Integer v = rel.getOrDefault(a, Collections.emptyMap()).get(b);
		return v == null ? 0 : v;
	}

	private void setRel(long a, long b, int v) {
		long t = tick();
		rel.computeIfAbsent(a, x -> new HashMap<>()).put(b, v);
		relTime.computeIfAbsent(a, x -> new HashMap<>()).put(b, t);
	}

	private boolean friends(long a, long b) {
		return a != b && rel(a, b) == 2;
	}

	private List<Long> friendsOf(long a) {
		List<Long> l = new ArrayList<>();
		for (Map.Entry<Long, Integer> e : rel.getOrDefault(a, Collections.emptyMap()).entrySet()) {
			if (e.getValue() == 2 && users.containsKey(e.getKey())) {
				l.add(e.getKey());
			}
		}
		Collections.sort(l);
		return l;
	}

	private List<Long> mutualFriends(long a, long b) {
		List<Long> fa = friendsOf(a);
		fa.retainAll(new HashSet<>(friendsOf(b)));
		fa.remove(a);
		fa.remove(b);
		return fa;
	}

	private boolean secondDegree(long viewer, long other) {
		return viewer != other && !friends(viewer, other) && !mutualFriends(viewer, other).isEmpty();
	}

	private static boolean in(Map<Long, Set<Long>> m, long a, long b) {
		return m.getOrDefault(a, Collections.emptySet()).contains(b);
	}

	private boolean blocked(long a, long b) {
		return in(blacklist, a, b) || in(blacklist, b, a);
	}

	private boolean encounterHidden(long a, long b) {
		return in(encounterBlacklist, a, b) || in(encounterBlacklist, b, a) || blocked(a, b);
	}

	/** Metres between two points (haversine). */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double metres(User a, User b) {
		return metres(a.lat, a.lng, b.lat, b.lng);
	}

	private static boolean recent(User u, long now) {
		return u.hasLocation && now - u.locationTime <= RECENT_MS;
	}

	private static <T> List<T> page(List<T> all, Req r) {
		int count = r.integer("count", 20);
		if (count <= 0) {
			count = 20;
		}
		int page = r.integer("page", 1);
		if (page <= 0) {
			page = 1;
		}
		int from = (page - 1) * count;
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + count)));
	}

	private static int count(Req r) {
		int c = r.integer("count", 20);
		return c <= 0 ? 20 : c;
	}

	/** max: an exclusive upper bound on the cursor value (0 or absent = none). */
	private static long max(Req r) {
		long m = r.longValue("max", 0);
		return m <= 0 ? Long.MAX_VALUE : m;
	}

	private int postCount(long uid) {
		int n = 0;
		for (Post p : posts.values()) {
			if (p.uid == uid) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- json views

	Map<String, Object> userBean(User u, User viewer) {
		return userBean(u, viewer, false);
	}

	Map<String, Object> userBean(User u, User viewer, boolean detail) {
		long v = viewer == null ? u.uid : viewer.uid;
		Map<String, Object> m = obj(
				"uid", u.uid, "id", u.uid,
				"display_name", u.displayName, "avatar", u.avatar, "cover", u.cover,
				"gender", u.gender, "birthday", u.birthday,
				"introduction", u.introduction == null ? "" : u.introduction,
				"mixin_number", u.mixinNumber, "pinyin", pinyin(u.displayName),
				"relation", rel(v, u.uid),
				"remark", remarks.getOrDefault(v, Collections.emptyMap()).get(u.uid),
				"is_intimate", in(intimate, v, u.uid) ? 1 : 0,
				"is_second_degree_friend", secondDegree(v, u.uid) ? 1 : 0,
				"blacklist", in(blacklist, v, u.uid) ? 1 : 0,
				"encounter_blacklist", in(encounterBlacklist, v, u.uid) ? 1 : 0,
				"is_anonymous", u.isAnonymous, "nf_nickname", u.nfNickname,
				"mobile", u.mobile,
				"location_update_time", u.locationTime, "latitude", u.lat, "longitude", u.lng,
				"post_count", postCount(u.uid), "friend_count", friendsOf(u.uid).size(),
				"encounter_count", encounterCount(u.uid), "travel_distance", u.travelKm,
				"encounter_with_user_count", encountersBetween(v, u.uid),
				"profession", u.profession, "company", u.company, "school", u.school, "email", u.email);
		if (u.weiboId != null) {
			m.put("weibo_info", obj("display_name", u.weiboNickname, "avatar", u.avatar, "weibo_id", u.weiboId));
		}
		if (detail) {
			List<Object> same = new ArrayList<>();
			if (v != u.uid) {
				for (long f : mutualFriends(v, u.uid)) {
					same.add(userBean(users.get(f), viewer));
				}
			}
			m.put("same_friend", same);
			List<String> pics = new ArrayList<>();
			for (Post p : postsNewestFirst()) {
				if (p.uid == u.uid && canSee(v, p)) {
					for (Map<String, Object> pic : p.pics) {
						if (pics.size() < 5) {
							pics.add((String) pic.get("url"));
						}
					}
				}
			}
			m.put("pics", pics);
		}
		return m;
	}

	/** A sort key for names written in latin letters; other names have none (null). */
	private static String pinyin(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		char c = name.charAt(0);
		return c < 128 && Character.isLetter(c) ? name.toLowerCase(Locale.ROOT) : null;
	}

	Map<String, Object> loginBean(User u) {
		return obj("id", u.uid, "uid", u.uid, "token", tokenOf(u), "mobile", u.mobile, "email", u.email,
				"avatar", u.avatar, "cover", u.cover, "display_name", u.displayName,
				"gender", u.gender, "birthday", u.birthday, "mixin_number", u.mixinNumber,
				"introduction", u.introduction, "company", u.company, "profession", u.profession, "school", u.school,
				"is_anonymous", u.isAnonymous, "nf_nickname", u.nfNickname,
				"xmpp_password", u.xmppPassword, "xmpp_server", xmpp.domain(), "xmpp_server_port", xmpp.port(),
				"auth", obj("encount", u.authEncount, "friend_request", u.authFriendRequest, "comment", u.authComment,
						"nfchat", u.authNfchat),
				"platform_info", obj(
						"weiboInfo", u.weiboId == null ? null
								: obj("weibo_id", u.weiboId, "nickname", u.weiboNickname, "weibo_token", u.weiboToken,
										"expire_time", u.weiboExpire),
						"qqInfo", u.qqId == null ? null
								: obj("nickname", u.qqNickname, "qq_id", u.qqId, "qq_token", u.qqToken)));
	}

	private List<Post> postsNewestFirst() {
		List<Post> l = new ArrayList<>(posts.values());
		l.sort(Comparator.comparingLong((Post p) -> p.createTime).reversed());
		return l;
	}

	/** permission 0: everybody may open the author's timeline; otherwise friends only. */
	private boolean canSee(long viewer, Post p) {
		return p.uid == viewer || friends(viewer, p.uid) || (p.permission == 0 && !blocked(viewer, p.uid));
	}

	Map<String, Object> postBean(Post p, User viewer) {
		List<Object> cs = new ArrayList<>();
		for (Comment c : comments.values()) {
			if (c.postId == p.id) {
				cs.add(commentBean(c, viewer));
			}
		}
		List<Object> likes = new ArrayList<>();
		for (long uid : p.likes) {
			likes.add(userBean(users.get(uid), viewer));
		}
		List<Object> ats = new ArrayList<>();
		for (long uid : p.atUids) {
			if (users.containsKey(uid)) {
				ats.add(userBean(users.get(uid), viewer));
			}
		}
		return obj("id", p.id, "uid", p.uid, "text", p.text, "create_time", p.createTime, "type", 1,
				"last_update_time", p.lastUpdateTime, "user", userBean(users.get(p.uid), viewer),
				"like_status", p.likes.contains(viewer.uid) ? 1 : 0,
				// no images: left out
				"thumbnail_pics", p.pics.isEmpty() ? null : new ArrayList<>(p.pics),
				"permission", p.permission, "tag_id", p.tagId,
				"comments", cs, "like_users", likes, "at_users", ats);
	}

	Map<String, Object> commentBean(Comment c, User viewer) {
		return obj("id", c.id, "post_id", c.postId, "text", c.text, "create_time", c.createTime,
				"uid", c.uid, "user", userBean(users.get(c.uid), viewer),
				"reply_to_uid", c.replyToUid,
				"reply_to", c.replyToUid > 0 && users.containsKey(c.replyToUid) ? userBean(users.get(c.replyToUid), viewer) : null);
	}

	private Map<String, Object> encounterBean(Encounter e, User viewer) {
		return obj("id", e.id, "encounter_uid", e.other, "encounter_time", e.time, "last_update_time", e.lastUpdateTime,
				"encounter_location", String.format(Locale.ROOT, "%.5f,%.5f", e.lat, e.lng),
				"longitude", e.lng, "latitude", e.lat, "type", e.type, "flag", e.flag, "status", e.status,
				"distance", String.format(Locale.ROOT, "%.2f", e.distanceKm),
				"user", userBean(users.get(e.other), viewer));
	}

	private int encounterCount(long uid) {
		int n = 0;
		for (Encounter e : encounters.values()) {
			if (e.owner == uid) {
				n++;
			}
		}
		return n;
	}

	private int encountersBetween(long owner, long other) {
		if (owner == other) {
			return 0;
		}
		int n = 0;
		for (Encounter e : encounters.values()) {
			if (e.owner == owner && e.other == other) {
				n++;
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- uploads

	/** Stores an upload and returns its absolute URL. */
	private String store(Part p, String defExt) {
		String ext = defExt;
		String fn = p.filename != null ? p.filename : p.name;
		if (fn != null && fn.lastIndexOf('.') > 0 && fn.length() - fn.lastIndexOf('.') <= 5) {
			ext = fn.substring(fn.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		}
		String name = (++fileSeq) + "-" + randomToken().substring(0, 8) + "." + ext;
		fileBytes.put(name, p.bytes);
		String type = p.contentType;
		if (type == null || type.startsWith("application/octet-stream")) {
			type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
					: ext.equals("gif") ? "image/gif" : ext.equals("amr") ? "audio/amr" : "application/octet-stream";
		}
		fileTypes.put(name, type);
		return base + "/files/" + name;
	}

	private Part file(Req r, String name) {
		for (Part p : r.files) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return r.files.isEmpty() ? null : r.files.get(0);
	}

	/** A PictureBean for an uploaded image: its size and average colour. */
	private Map<String, Object> picture(Part p) {
		String url = store(p, "jpg");
		int w = 0;
		int h = 0;
		String color = "#cccccc";
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.bytes));
			if (img != null) {
				w = img.getWidth();
				h = img.getHeight();
				long rs = 0, gs = 0, bs = 0, n = 0;
				int stepX = Math.max(1, w / 16), stepY = Math.max(1, h / 16);
				for (int y = 0; y < h; y += stepY) {
					for (int x = 0; x < w; x += stepX) {
						int rgb = img.getRGB(x, y);
						rs += (rgb >> 16) & 0xff;
						gs += (rgb >> 8) & 0xff;
						bs += rgb & 0xff;
						n++;
					}
				}
				color = String.format("#%02x%02x%02x", rs / n, gs / n, bs / n);
			}
		} catch (Exception e) {
			log("not a readable image: " + p.filename + " (" + e + ")");
		}
		return obj("url", url, "color", color, "width", w, "height", h);
	}

	// ---------------------------------------------------------------- notices and pushes

	private List<Runnable> pendingXmpp;

	/**
	 * Sends an XMPP notification after the HTTP answer has gone out, if the receiver wants it
	 * (wanted: its /user/auth switch of that kind is on). The notice stays in the lists either way.
	 */
	private void push(long to, boolean wanted, Map<String, Object> body) {
		if (wanted && pendingXmpp != null && users.containsKey(to)) {
			XmppBridge x = xmpp;
			pendingXmpp.add(() -> x.sendToUser(to, body));
		}
	}

	private void timelineNotice(long to, User sender, Post p, Comment c, int type, String remark, String message) {
		if (to == sender.uid) {
			return;
		}
		Notice n = new Notice();
		n.id = ++noticeSeq;
		n.kind = "timeline";
		n.uid = to;
		n.senderUid = sender.uid;
		n.objectId = p.id;
		n.commentId = c == null ? 0 : c.id;
		n.type = type;
		n.typeRemark = remark;
		n.message = message;
		n.createTime = tick();
		n.lastUpdateTime = n.createTime;
		notices.put(n.id, n);
		push(to, type != 1 || users.get(to).authComment != 0, xmpp.timelineMessage(n, sender));
	}

	private void friendNotice(long to, User sender, String message, boolean request) {
		Notice n = null;
		for (Notice x : notices.values()) {
			if (x.kind.equals("friend") && x.uid == to && x.senderUid == sender.uid) {
				n = x;
			}
		}
		if (n == null) {
			n = new Notice();
			n.id = ++noticeSeq;
			n.kind = "friend";
			n.uid = to;
			n.senderUid = sender.uid;
			notices.put(n.id, n);
		}
		n.message = message;
		n.createTime = tick();
		n.lastUpdateTime = n.createTime;
		// only a request follows the friend_request flag; an acceptance is always sent
		push(to, !request || users.get(to).authFriendRequest != 0, xmpp.friendMessage(n, sender));
	}

	// ---------------------------------------------------------------- near-field (used by XmppBridge)

	/** Users to whom a near-field chat message of sender is relayed. */
	synchronized List<Long> nearFieldRecipients(long sender, double lat, double lng) {
		User s = users.get(sender);
		if (s == null) {
			return new ArrayList<>();
		}
		double senderLat = s.hasLocation ? s.lat : lat;
		double senderLng = s.hasLocation ? s.lng : lng;
		long now = System.currentTimeMillis();
		List<Long> l = new ArrayList<>();
		for (User u : users.values()) {
			if (u.uid != sender && recent(u, now) && !blocked(u.uid, sender)
					&& metres(senderLat, senderLng, u.lat, u.lng) <= NEAR_FIELD_RANGE_METRES) {
				l.add(u.uid);
			}
		}
		return l;
	}

	synchronized boolean isUser(long uid) {
		return users.containsKey(uid);
	}

	// ---------------------------------------------------------------- routes

	private void registerRoutes() {
		// ---------------- account
		route("/user/login", false, (r, me) -> {
			String mobile = r.str("mobile");
			if (empty(mobile)) {
				throw new ApiError("请输入手机号");
			}
			checkCode(mobile, r.str("verify_code"));
			codes.remove(norm(mobile));
			User u = byAccount(mobile);
			if (u == null) {
				u = newUser();
				u.mobile = mobile.trim();
				u.displayName = "用户" + (mobile.length() > 4 ? mobile.substring(mobile.length() - 4) : mobile);
			}
			newToken(u);
			return loginBean(u);
		});
		route("/user/register_v2", false, (r, me) -> {
			String account = r.str("account");
			if (empty(account)) {
				throw new ApiError("请输入账号");
			}
			if (byAccount(account) != null) {
				throw new ApiError("该账号已注册");
			}
			if (byPlatformId(r.str("qq_id"), x -> x.qqId) != null) {
				throw new ApiError("该QQ已绑定其他账号");
			}
			if (byPlatformId(r.str("weibo_id"), x -> x.weiboId) != null) {
				throw new ApiError("该微博已绑定其他账号");
			}
			User u = newUser();
			if (account.contains("@")) {
				u.email = account.trim();
			} else {
				u.mobile = account.trim();
			}
			u.password = r.str("password");
			u.displayName = empty(r.str("display_name")) ? account.trim() : r.str("display_name");
			u.gender = r.integer("gender", 0);
			Part avatar = file(r, "avatar");
			if (avatar != null) {
				u.avatar = store(avatar, "jpg");
			}
			if (!empty(r.str("qq_id"))) {
				bindQQ(u, r);
			}
			if (!empty(r.str("weibo_id"))) {
				bindWeibo(u, r);
			}
			newToken(u);
			return loginBean(u);
		});
		route("/platform/qq_login", false, (r, me) -> platformLogin(r.str("qq_id"), x -> x.qqId, u -> {
			u.qqToken = r.str("qq_token");
		}));
		route("/platform/weibo_login", false, (r, me) -> platformLogin(r.str("weibo_id"), x -> x.weiboId, u -> {
			u.weiboToken = r.str("weibo_token");
			u.weiboExpire = r.longValue("expire_time", u.weiboExpire);
		}));
		route("/user/logout", true, (r, me) -> {
			tokens.values().removeIf(x -> x == me.uid);
			return null;
		});
		route("/user/send_verification", false, (r, me) -> {
			String mobile = r.str("mobile");
			if (empty(mobile)) {
				throw new ApiError("请输入手机号");
			}
			User owner = byAccount(mobile);
			if (r.integer("exist_error", 0) == 1 && owner != null && owner != me) {
				throw new ApiError("该手机号已注册");
			}
			newCode(mobile);
			return null;
		});
		route("/user/check_verification", false, (r, me) -> {
			checkCode(r.str("mobile"), r.str("verify_code"));
			return null;
		});
		route("/user/new_password", false, (r, me) -> {
			String account = r.str("account");
			User u = byAccount(account);
			if (u == null) {
				throw new ApiError("该账号不存在");
			}
			if (empty(r.str("verify_code"))) {
				newCode(account);
				return null;
			}
			checkCode(account, r.str("verify_code"));
			if (empty(r.str("new_password"))) {
				return null;
			}
			codes.remove(norm(account));
			u.password = r.str("new_password");
			if (!empty(r.str("new_email"))) {
				setEmail(u, r.str("new_email"));
			}
			newToken(u);
			return loginBean(u);
		});
		route("/user/check_password", true, (r, me) -> obj("has_password", empty(me.password) ? 0 : 1));
		route("/user/auth", true, (r, me) -> {
			me.authFriendRequest = r.integer("friend_request", me.authFriendRequest);
			me.authComment = r.integer("comment", me.authComment);
			me.authEncount = r.integer("encount", me.authEncount);
			me.authNfchat = r.integer("nfchat", me.authNfchat);
			return null;
		});
		route("/user/set_baiduTuiId", true, (r, me) -> {
			me.baiduChannelId = r.str("baiduChannelId");
			me.baiduUserId = r.str("baiduUserId");
			return null;
		});
		route("/user/upload_contact", true, (r, me) -> {
			me.contacts.clear();
			me.contacts.addAll(parseContacts(r.str("contacts")));
			return null;
		});

		// ---------------- profile
		route("/user/detail_v2", true, (r, me) -> {
			long mid = r.longValue("mid", 0);
			User u;
			if (mid != 0) {
				String m = String.valueOf(mid);
				u = findBy(x -> m.equals(x.mixinNumber));
				if (u == null) {
					throw new ApiError("用户不存在");
				}
			} else {
				long uid = targetUid(r);
				u = user(uid == 0 ? me.uid : uid);
			}
			Map<String, Object> m = userBean(u, me, true);
			if (u == me) {
				m.put("token", tokenOf(me));
			}
			return m;
		});
		route("/user/update_profile", true, (r, me) -> {
			if (r.has("birthday")) {
				me.birthday = r.longValue("birthday", 0);
			}
			if (r.has("display_name")) {
				me.displayName = r.str("display_name");
			}
			if (r.has("mobile")) {
				String mobile = r.str("mobile").trim();
				User owner = byAccount(mobile);
				if (owner != null && owner != me && !mobile.isEmpty()) {
					throw new ApiError("该手机号已被使用");
				}
				me.mobile = mobile.isEmpty() ? null : mobile;
			}
			if (r.has("mobile_prefix")) {
				me.mobilePrefix = r.str("mobile_prefix");
			}
			if (r.has("gender")) {
				me.gender = r.integer("gender", me.gender);
			}
			if (r.has("introduction")) {
				me.introduction = r.str("introduction");
			}
			if (r.has("profession")) {
				me.profession = r.str("profession");
			}
			if (r.has("company")) {
				me.company = r.str("company");
			}
			if (r.has("school")) {
				me.school = r.str("school");
			}
			Part avatar = file(r, "avatar");
			if (avatar != null) {
				me.avatar = store(avatar, "jpg");
			}
			me.profileTime = tick();
			return loginBean(me);
		});
		route("/user/update_cover", true, (r, me) -> {
			Part cover = file(r, "coverFile");
			if (cover == null) {
				throw new ApiError("请选择图片");
			}
			me.cover = store(cover, "jpg");
			me.profileTime = tick();
			return userBean(me, me);
		});
		route("/user/update_account", true, (r, me) -> {
			setEmail(me, r.str("account"));
			me.profileTime = tick();
			return loginBean(me);
		});
		route("/user/set_remark", true, (r, me) -> {
			User u = user(targetUid(r));
			String remark = r.str("remark");
			if (empty(remark)) {
				remarks.computeIfAbsent(me.uid, x -> new HashMap<>()).remove(u.uid);
			} else {
				remarks.computeIfAbsent(me.uid, x -> new HashMap<>()).put(u.uid, remark);
			}
			relTime.computeIfAbsent(me.uid, x -> new HashMap<>()).put(u.uid, tick());
			return null;
		});
		route("/report/report_spam", true, (r, me) -> {
			spamReports.add(obj("uid", me.uid, "type", r.integer("type", 0), "object_id", r.longValue("object_id", 0),
					"message", r.str("message"), "create_time", tick()));
			log("spam report from " + me.uid + ": " + spamReports.get(spamReports.size() - 1));
			return null;
		});

		// ---------------- third-party platforms
		route("/platform/qq_bind", true,
				(r, me) -> bindPlatform(me, r, r.str("qq_id"), x -> x.qqId, "该QQ已绑定其他账号", this::bindQQ));
		route("/platform/weibo_bind", true,
				(r, me) -> bindPlatform(me, r, r.str("weibo_id"), x -> x.weiboId, "该微博已绑定其他账号", this::bindWeibo));
		route("/platform/qq_unbind", true, (r, me) -> {
			me.qqId = null;
			me.qqToken = null;
			me.qqNickname = null;
			return null;
		});
		route("/platform/weibo_unbind", true, (r, me) -> {
			me.weiboId = null;
			me.weiboToken = null;
			me.weiboNickname = null;
			me.weiboExpire = 0;
			return null;
		});
		route("/user/list", true, (r, me) -> {
			// me's Weibo friends, as Weibo would list them for the bound account: those bound to an account
			// here are registered, the others are not
			List<Object> registered = new ArrayList<>();
			List<Object> unregister = new ArrayList<>();
			String friends = me.weiboId == null ? null : System.getProperty("weibo.friends." + me.weiboId);
			for (String f : empty(friends) ? new String[0] : friends.split(",")) {
				String[] idName = f.split(":", 2);
				User u = findBy(x -> idName[0].equals(x.weiboId));
				if (u != null) {
					registered.add(userBean(u, me));
				} else {
					unregister.add(obj("display_name", idName.length > 1 ? idName[1] : idName[0], "avatar", null));
				}
			}
			return obj("registered", registered, "unregister", unregister);
		});

		// ---------------- friends
		route("/friend/request_add", true, (r, me) -> {
			User f = user(r.longValue("fuid", 0));
			if (f == me) {
				throw new ApiError("不能添加自己为好友");
			}
			if (blocked(me.uid, f.uid)) {
				throw new ApiError("无法添加对方为好友");
			}
			int relation = rel(me.uid, f.uid);
			if (relation == 2) {
				return null;
			}
			if (relation == 4) {
				makeFriends(me, f);
				friendNotice(f.uid, me, "已同意你的好友请求", false);
				return null;
			}
			setRel(me.uid, f.uid, 1);
			setRel(f.uid, me.uid, 4);
			friendNotice(f.uid, me, "请求添加你为好友", true);
			return null;
		});
		route("/friend/respond_to_request", true, (r, me) -> {
			User f = user(r.longValue("fuid", 0));
			if (rel(me.uid, f.uid) != 4) {
				if (rel(me.uid, f.uid) == 2) {
					return null;
				}
				throw new ApiError("对方没有请求添加你为好友");
			}
			if (r.integer("type", 1) == 1) {
				makeFriends(me, f);
				friendNotice(f.uid, me, "已同意你的好友请求", false);
			} else {
				setRel(me.uid, f.uid, 0);
				setRel(f.uid, me.uid, 0);
			}
			return null;
		});
		route("/friend/remove", true, (r, me) -> {
			User f = user(r.longValue("fuid", 0));
			unfriend(me.uid, f.uid);
			return null;
		});
		route("/friend/set_intimate", true, (r, me) -> {
			User f = user(targetUid(r));
			if (r.integer("operation", 1) == 1) {
				intimate.computeIfAbsent(me.uid, x -> new HashSet<>()).add(f.uid);
			} else {
				intimate.computeIfAbsent(me.uid, x -> new HashSet<>()).remove(f.uid);
			}
			relTime.computeIfAbsent(me.uid, x -> new HashMap<>()).put(f.uid, tick());
			return null;
		});
		route("/friend/list", true, (r, me) -> {
			int type = r.integer("type", 0);
			List<User> all = new ArrayList<>();
			if (type == 1 || type == 2) {
				long uid = targetUid(r);
				User u = user(uid == 0 ? me.uid : uid);
				for (long f : type == 1 ? friendsOf(u.uid) : mutualFriends(me.uid, u.uid)) {
					all.add(users.get(f));
				}
			} else {
				long since = r.longValue("since", 0);
				Map<Long, Integer> myRelations = rel.getOrDefault(me.uid, Collections.emptyMap());
				Map<Long, Long> times = relTime.getOrDefault(me.uid, Collections.emptyMap());
				for (User u : users.values()) {
					int relation = myRelations.getOrDefault(u.uid, 0);
					if (u == me) {
						continue;
					}
					if (since <= 0) {
						if (relation == 1 || relation == 2 || relation == 4) {
							all.add(u);
						}
					} else if (times.getOrDefault(u.uid, 0L) > since || (relation != 0 && u.profileTime > since)) {
						all.add(u);
					}
				}
			}
			List<Object> data = new ArrayList<>();
			for (User u : page(all, r)) {
				data.add(userBean(u, me));
			}
			return new Extra(data).put("size", data.size()).put("total", all.size());
		});
		route("/friend/find_from_contacts_ekeouser", true, (r, me) -> {
			List<Object> l = new ArrayList<>();
			for (User u : users.values()) {
				if (u == me || u.mobile == null) {
					continue;
				}
				String phone = digits(u.mobile);
				for (String[] c : me.contacts) {
					if (!phone.isEmpty() && phone.equals(c[1])) {
						Map<String, Object> b = userBean(u, me);
						b.put("platform_name", c[0]);
						l.add(b);
						break;
					}
				}
			}
			return l;
		});
		route("/search/user", true, (r, me) -> {
			String k = r.str("keyword") == null ? "" : r.str("keyword").trim().toLowerCase(Locale.ROOT);
			List<User> all = new ArrayList<>();
			if (!k.isEmpty()) {
				for (User u : users.values()) {
					if (u != me && ((u.displayName != null && u.displayName.toLowerCase(Locale.ROOT).contains(k))
							|| k.equals(u.mixinNumber) || k.equals(u.mobile) || k.equals(norm(u.email)))) {
						all.add(u);
					}
				}
			}
			return page(all, r).stream().map(u -> userBean(u, me)).collect(Collectors.toList());
		});

		// ---------------- blacklists
		route("/user/getblacklist", true, (r, me) -> listOf(blacklist, me, r));
		route("/user/update_blacklist", true, (r, me) -> {
			User f = user(r.longValue("fuid", 0));
			if (r.integer("type", 1) == 1) {
				blacklist.computeIfAbsent(me.uid, x -> new LinkedHashSet<>()).add(f.uid);
				unfriend(me.uid, f.uid);
			} else {
				blacklist.computeIfAbsent(me.uid, x -> new LinkedHashSet<>()).remove(f.uid);
				relTime.computeIfAbsent(me.uid, x -> new HashMap<>()).put(f.uid, tick());
			}
			return null;
		});
		route("/encounter/blacklist", true, (r, me) -> listOf(encounterBlacklist, me, r));
		route("/encounter/update_blacklist", true, (r, me) -> {
			User f = user(r.longValue("fuid", 0));
			if (r.integer("operation", 1) == 1) {
				encounterBlacklist.computeIfAbsent(me.uid, x -> new LinkedHashSet<>()).add(f.uid);
			} else {
				encounterBlacklist.computeIfAbsent(me.uid, x -> new LinkedHashSet<>()).remove(f.uid);
			}
			return null;
		});

		// ---------------- timeline
		route("/timeline/home", true, (r, me) -> {
			long max = max(r);
			int count = count(r);
			List<Object> l = new ArrayList<>();
			for (Post p : postsNewestFirst()) {
				if (l.size() >= count) {
					break;
				}
				if (p.createTime < max && (p.uid == me.uid || friends(me.uid, p.uid))) {
					l.add(postBean(p, me));
				}
			}
			return l;
		});
		route("/timeline/user", true, (r, me) -> {
			long uid = targetUid(r);
			User u = user(uid == 0 ? me.uid : uid);
			long max = max(r);
			int count = count(r);
			List<Object> l = new ArrayList<>();
			for (Post p : postsNewestFirst()) {
				if (l.size() >= count) {
					break;
				}
				if (p.uid == u.uid && p.createTime < max && canSee(me.uid, p)) {
					l.add(postBean(p, me));
				}
			}
			return l;
		});
		route("/timeline/detail", true, (r, me) -> {
			Post p = posts.get(r.longValue("post_id", 0));
			if (p == null || !canSee(me.uid, p)) {
				throw new ApiError("该动态已被删除");
			}
			return postBean(p, me);
		});
		route("/timeline/add_post", true, (r, me) -> {
			String text = r.str("text") == null ? "" : r.str("text");
			if (text.trim().isEmpty() && r.files.isEmpty()) {
				throw new ApiError("内容不能为空");
			}
			Post p = new Post();
			p.id = ++postSeq;
			p.uid = me.uid;
			p.text = text;
			p.createTime = tick();
			p.lastUpdateTime = p.createTime;
			p.permission = r.integer("permission", 0);
			p.tagId = r.longValue("tag_id", 0);
			for (Part f : r.files) {
				p.pics.add(picture(f));
			}
			String ats = r.str("at_uids");
			if (ats != null) {
				for (String s : ats.split("[,\\s]+")) {
					long uid = Http.parseLong(s, 0);
					if (uid != 0 && uid != me.uid && users.containsKey(uid) && !p.atUids.contains(uid)) {
						p.atUids.add(uid);
					}
				}
			}
			posts.put(p.id, p);
			for (long uid : p.atUids) {
				timelineNotice(uid, me, p, null, 3, "发布动态提到了你", p.text);
			}
			return postBean(p, me);
		});
		route("/timeline/delete_post", true, (r, me) -> {
			Post p = posts.get(r.longValue("post_id", 0));
			if (p == null) {
				return null;
			}
			if (p.uid != me.uid) {
				throw new ApiError("只能删除自己的动态");
			}
			posts.remove(p.id);
			comments.values().removeIf(c -> c.postId == p.id);
			notices.values().removeIf(n -> n.kind.equals("timeline") && n.objectId == p.id);
			return null;
		});
		route("/timeline/like", true, (r, me) -> {
			Post p = posts.get(r.longValue("post_id", 0));
			if (p == null || !canSee(me.uid, p)) {
				throw new ApiError("该动态已被删除");
			}
			if (r.integer("operation", 1) == 1) {
				if (p.likes.add(me.uid)) {
					p.lastUpdateTime = tick();
					timelineNotice(p.uid, me, p, null, 4, "赞了你", "");
				}
			} else if (p.likes.remove(me.uid)) {
				p.lastUpdateTime = tick();
			}
			return null;
		});
		route("/comment/add", true, (r, me) -> {
			Post p = posts.get(r.longValue("post_id", 0));
			if (p == null || !canSee(me.uid, p)) {
				throw new ApiError("该动态已被删除");
			}
			String text = r.str("text");
			if (empty(text)) {
				throw new ApiError("评论不能为空");
			}
			Comment c = new Comment();
			c.id = ++commentSeq;
			c.postId = p.id;
			c.uid = me.uid;
			c.text = text;
			c.createTime = tick();
			long replyTo = r.longValue("reply_to", 0);
			c.replyToUid = users.containsKey(replyTo) ? replyTo : 0;
			comments.put(c.id, c);
			p.lastUpdateTime = tick();
			if (c.replyToUid > 0) {
				timelineNotice(c.replyToUid, me, p, c, 1, "回复了你", c.text);
			}
			if (c.replyToUid != p.uid) {
				timelineNotice(p.uid, me, p, c, 1, "评论了你", c.text);
			}
			return commentBean(c, me);
		});
		route("/comment/delete", true, (r, me) -> {
			Comment c = comments.get(r.longValue("comment_id", 0));
			if (c == null) {
				return null;
			}
			Post p = posts.get(c.postId);
			if (c.uid != me.uid && (p == null || p.uid != me.uid)) {
				throw new ApiError("只能删除自己的评论");
			}
			comments.remove(c.id);
			notices.values().removeIf(n -> n.kind.equals("timeline") && n.commentId == c.id);
			if (p != null) {
				p.lastUpdateTime = tick();
			}
			return null;
		});

		// ---------------- notifications
		route("/notification/timeline", true, (r, me) -> {
			long since = r.longValue("since", 0);
			List<Object> l = new ArrayList<>();
			for (Notice n : notices.values()) {
				if (n.kind.equals("timeline") && n.uid == me.uid && n.createTime > since && posts.containsKey(n.objectId)
						&& users.containsKey(n.senderUid)) {
					Comment c = comments.get(n.commentId);
					l.add(obj("id", n.id, "uid", n.uid, "sender_uid", n.senderUid, "object_id", n.objectId,
							"create_time", n.createTime, "last_update_time", n.lastUpdateTime, "type", n.type,
							"type_remark", n.typeRemark, "message", n.message,
							"sender", userBean(users.get(n.senderUid), me),
							"post", postBean(posts.get(n.objectId), me),
							"comment", c == null ? null : commentBean(c, me)));
				}
			}
			return l;
		});
		route("/notification/friend", true, (r, me) -> {
			long since = r.longValue("since", 0);
			List<Object> l = new ArrayList<>();
			for (Notice n : notices.values()) {
				if (n.kind.equals("friend") && n.uid == me.uid && n.createTime > since && users.containsKey(n.senderUid)) {
					l.add(obj("id", n.id, "uid", n.uid, "sender_uid", n.senderUid, "message", n.message,
							"create_time", n.createTime, "sender", userBean(users.get(n.senderUid), me)));
				}
			}
			return l;
		});
		route("/notification/delete", true, (r, me) -> {
			for (String ids : r.all("id")) {
				for (String s : ids.split("[,\\s]+")) {
					long id = Http.parseLong(s, 0);
					Notice n = notices.get(id);
					if (n != null && n.uid == me.uid) {
						notices.remove(id);
					}
				}
			}
			return null;
		});

		// ---------------- encounters, map, mines
		route("/encounter/update_location", true, (r, me) -> {
			double lat = r.dbl("latitude", Double.NaN);
			double lng = r.dbl("longitude", Double.NaN);
			if (Double.isNaN(lat) || Double.isNaN(lng)) {
				throw new ApiError("位置无效");
			}
			updateLocation(me, lat, lng);
			return null;
		});
		route("/encounter/update_status", true, (r, me) -> {
			me.visible = r.integer("is_visible", 1);
			return null;
		});
		route("/encounter/list", true, (r, me) -> encounterList(me, r, 0));
		route("/encounter/list_v2", true, (r, me) -> encounterList(me, r, r.longValue("fuid", 0)));
		route("/encounter/map_user", true, (r, me) -> {
			double lat = r.dbl("latitude", me.lat);
			double lng = r.dbl("longitude", me.lng);
			List<Object> l = new ArrayList<>();
			for (User u : users.values()) {
				if (u == me || !u.hasLocation || encounterHidden(me.uid, u.uid)) {
					continue;
				}
				boolean friend = friends(me.uid, u.uid);
				if (!friend && !secondDegree(me.uid, u.uid)) {
					continue;
				}
				double d = metres(lat, lng, u.lat, u.lng);
				if (d <= MAP_USER_METRES) {
					l.add(obj("uid", u.uid, "latitude", u.lat, "longitude", u.lng, "distance", d / 1000.0,
							"common_friend_count", mutualFriends(me.uid, u.uid).size(),
							"is_second_degree_friend", friend ? 0 : 1));
				}
			}
			return l;
		});
		route("/encounter/minelist", true, (r, me) -> {
			List<Object> l = new ArrayList<>();
			for (Mine m : me.mines.values()) {
				l.add(obj("flag", m.flag, "latitude", m.lat, "longitude", m.lng, "create_time", m.createTime));
			}
			return l;
		});
		route("/encounter/add_mine", true, (r, me) -> {
			Mine m = new Mine();
			m.flag = r.integer("flag", 0);
			m.lat = r.dbl("latitude", me.lat);
			m.lng = r.dbl("longitude", me.lng);
			m.createTime = tick();
			me.mines.put(m.flag, m);
			return null;
		});
		route("/encounter/delete_mine", true, (r, me) -> {
			me.mines.remove(r.integer("flag", 0));
			return null;
		});

		// ---------------- near-field chat
		route("/nfchat/user", true, (r, me) -> {
			long max = max(r);
			int count = count(r);
			long now = System.currentTimeMillis();
			List<User> near = new ArrayList<>();
			for (User u : users.values()) {
				if (recent(u, now) && me.hasLocation && u.locationTime < max && !blocked(me.uid, u.uid)
						&& metres(me, u) <= NEAR_FIELD_RANGE_METRES) {
					near.add(u);
				}
			}
			near.sort(Comparator.comparingLong((User u) -> u.locationTime).reversed());
			List<Object> l = new ArrayList<>();
			for (User u : near.subList(0, Math.min(count, near.size()))) {
				l.add(userBean(u, me));
			}
			return new Extra(l).put("range", NEAR_FIELD_RANGE_METRES);
		});
		route("/nfchat/set_anonymous", true, (r, me) -> {
			me.isAnonymous = r.integer("type", 0) == 1 ? 1 : 0;
			me.profileTime = tick();
			return null;
		});
		route("/nfchat/set_nickname", true, (r, me) -> {
			String n = r.str("nickname") == null ? "" : r.str("nickname");
			if (n.length() > 12) {
				throw new ApiError("昵称不能超过12个字");
			}
			me.nfNickname = n;
			me.profileTime = tick();
			return null;
		});

		// ---------------- chat media
		route("/xmpp/upload_picture", true, (r, me) -> {
			if (r.files.isEmpty()) {
				throw new ApiError("没有上传文件");
			}
			return Collections.singletonList(store(r.files.get(0), "png"));
		});
		route("/xmpp/upload_sound", true, (r, me) -> {
			Part p = file(r, "amrFile");
			if (p == null) {
				throw new ApiError("没有上传文件");
			}
			return Collections.singletonList(store(p, "amr"));
		});
	}

	// ---------------------------------------------------------------- route bodies

	private void setEmail(User u, String email) {
		if (empty(email)) {
			throw new ApiError("请输入邮箱");
		}
		User owner = byAccount(email);
		if (owner != null && owner != u) {
			throw new ApiError("该邮箱已被使用");
		}
		u.email = email.trim();
	}

	/** The account a QQ or Weibo id (read by idOf) is bound to; null for none or an empty id. */
	private User byPlatformId(String id, Function<User, String> idOf) {
		return empty(id) ? null : findBy(x -> id.equals(idOf.apply(x)));
	}

	/** Logs in the account bound to a QQ or Weibo id, after taking the platform's new token (refresh). */
	private Object platformLogin(String id, Function<User, String> idOf, Consumer<User> refresh) {
		User u = byPlatformId(id, idOf);
		if (u == null) {
			throw new ApiError("未注册");
		}
		refresh.accept(u);
		newToken(u);
		return loginBean(u);
	}

	/** Binds me to the QQ or Weibo account id unless another account has it already. */
	private Object bindPlatform(User me, Req r, String id, Function<User, String> idOf, String boundElsewhere,
			BiConsumer<User, Req> bind) {
		if (empty(id)) {
			throw new ApiError("授权失败");
		}
		User owner = byPlatformId(id, idOf);
		if (owner != null && owner != me) {
			throw new ApiError(boundElsewhere);
		}
		bind.accept(me, r);
		return null;
	}

	private void bindQQ(User u, Req r) {
		u.qqId = r.str("qq_id");
		u.qqToken = r.str("qq_token");
		u.qqNickname = "QQ用户" + u.qqId;
	}

	private void bindWeibo(User u, Req r) {
		u.weiboId = r.str("weibo_id");
		u.weiboToken = r.str("weibo_token");
		u.weiboExpire = r.longValue("expire_time", 0);
		u.weiboNickname = "微博用户" + u.weiboId;
	}

	private void makeFriends(User a, User b) {
		setRel(a.uid, b.uid, 2);
		setRel(b.uid, a.uid, 2);
	}

	private void unfriend(long a, long b) {
		if (rel(a, b) != 0) {
			setRel(a, b, 0);
		}
		if (rel(b, a) != 0) {
			setRel(b, a, 0);
		}
		intimate.getOrDefault(a, new HashSet<>()).remove(b);
		intimate.getOrDefault(b, new HashSet<>()).remove(a);
	}

	private List<Object> listOf(Map<Long, Set<Long>> m, User me, Req r) {
		List<User> all = new ArrayList<>();
		for (long uid : m.getOrDefault(me.uid, Collections.emptySet())) {
			if (users.containsKey(uid)) {
				all.add(users.get(uid));
			}
		}
		List<Object> l = new ArrayList<>();
		for (User u : page(all, r)) {
			l.add(userBean(u, me));
		}
		return l;
	}

	private static String digits(String phone) {
		String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		if (d.length() > 11 && d.startsWith("86")) {
			d = d.substring(2);
		}
		return d;
	}

	/** Contacts as [name, phone digits], from the JSON array of {"name","phone"} objects ContactsHelper uploads. */
	private static List<String[]> parseContacts(String s) {
		List<String[]> l = new ArrayList<>();
		if (empty(s)) {
			return l;
		}
		for (Map<?, ?> c : Http.GSON.fromJson(s, Map[].class)) {
			l.add(new String[] {(String) c.get("name"), digits((String) c.get("phone"))});
		}
		return l;
	}

	private List<Object> encounterList(User me, Req r, long fuid) {
		long max = max(r);
		int count = count(r);
		List<Encounter> l = new ArrayList<>();
		for (Encounter e : encounters.values()) {
			if (e.owner == me.uid && e.time < max && (fuid == 0 || e.other == fuid) && users.containsKey(e.other)) {
				l.add(e);
			}
		}
		l.sort(Comparator.comparingLong((Encounter e) -> e.time).reversed());
		List<Object> out = new ArrayList<>();
		for (Encounter e : l.subList(0, Math.min(count, l.size()))) {
			out.add(encounterBean(e, me));
		}
		return out;
	}

	private void updateLocation(User me, double lat, double lng) {
		long now = tick();
		if (me.hasLocation) {
			me.travelKm += metres(me.lat, me.lng, lat, lng) / 1000.0;
		}
		me.hasLocation = true;
		me.lat = lat;
		me.lng = lng;
		me.locationTime = now;
		if (me.visible == 0) {
			return;
		}
		for (User u : new ArrayList<>(users.values())) {
			if (u == me || encounterHidden(me.uid, u.uid)) {
				continue;
			}
			// ordinary encounters: both visible, both recently located, close to each other
			if (u.visible != 0 && recent(u, now)) {
				double d = metres(me, u);
				if (d <= ENCOUNTER_METRES) {
					double mlat = (me.lat + u.lat) / 2;
					double mlng = (me.lng + u.lng) / 2;
					encounter(me.uid, u.uid, mlat, mlng, d, 0, 0, now);
					encounter(u.uid, me.uid, mlat, mlng, d, 0, 0, now);
				}
			}
			// fate mines: stepping on another user's mine
			for (Mine m : new ArrayList<>(u.mines.values())) {
				double d = metres(lat, lng, m.lat, m.lng);
				if (d <= MINE_METRES) {
					encounter(me.uid, u.uid, m.lat, m.lng, d, 1, m.flag, now);
					encounter(u.uid, me.uid, m.lat, m.lng, d, 2, m.flag, now);
					u.mines.remove(m.flag);
				}
			}
		}
	}

	/**
	 * Records an encounter of owner with other. An ordinary encounter of the same pair within the
	 * last hour is updated instead of repeated.
	 */
	private void encounter(long owner, long other, double lat, double lng, double metres, int type, int flag, long now) {
		Encounter e = null;
		if (flag == 0) {
			for (Encounter x : encounters.values()) {
				if (x.owner == owner && x.other == other && x.flag == 0 && now - x.time <= RECENT_MS) {
					e = x;
				}
			}
		}
		boolean isNew = e == null;
		if (isNew) {
			e = new Encounter();
			e.id = ++encounterSeq;
			e.owner = owner;
			e.other = other;
			encounters.put(e.id, e);
		}
		e.time = now;
		e.lastUpdateTime = now;
		e.lat = lat;
		e.lng = lng;
		e.distanceKm = metres / 1000.0;
		e.type = type;
		e.flag = flag;
		if (isNew) {
			push(owner, users.get(owner).authEncount != 0, xmpp.encounterMessage(e, users.get(other)));
		}
	}
}
