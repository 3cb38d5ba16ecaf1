/*
 * Stand-in for the company's mobile-office server (the host behind "<base>/client.do"), which
 * can't be had here. A small plain-JVM program on the JDK's com.sun.net.httpserver and gson:
 * it answers client.do methods (ClientApi), the /mobile/plugin/... pages (PluginApi),
 * /download.do, /downloadpic.do, /authcode.do and the /rong/... relay that the RongCloud
 * stand-in talks to. State lives in memory, seeded from stubs/server/seed.json.
 * Listens on 127.0.0.1 only. Start: server.StandInServer --port N (default: system property
 * standin.port, env STANDIN_PORT, else 8090).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class StandInServer {

	/** The error the app treats as a lost session. */
	static final String SESSION_LOST = "错误: 当前用户信息无效，请重新登录(005)";

	private HttpServer http;
	final JsonObject seed;
	final long sessionMillis;

	// users and sessions
	final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, String> rongTokens = new HashMap<String, String>();
	// the name and portrait that gettoken/getopenfiretoken registered for each chat id
	final Map<String, JsonObject> rongUsers = new HashMap<String, JsonObject>();
	final Map<String, String> udidUsers = new HashMap<String, String>();
	final Map<String, List<JsonObject>> pushQueue = new HashMap<String, List<JsonObject>>();

	// HR tables: rows and their change times
	final Map<String, List<JsonObject>> hrRows = new LinkedHashMap<String, List<JsonObject>>();
	final Map<JsonObject, Long> hrTimes = new HashMap<JsonObject, Long>();

	// uploads, by upload key and by file id
	final Map<String, Upload> uploads = new HashMap<String, Upload>();
	final Map<String, Upload> files = new HashMap<String, Upload>();

	// everything the clients create
	final List<JsonObject> workflows;
	final List<JsonObject> events;
	final List<JsonObject> signs;
	final List<JsonObject> docs;
	final List<JsonObject> docReplies = new ArrayList<JsonObject>();
	final List<JsonObject> blogs;
	final List<JsonObject> dings = new ArrayList<JsonObject>();
	final List<JsonObject> broadcasts = new ArrayList<JsonObject>();
	final Map<String, List<JsonObject>> groupNotices = new HashMap<String, List<JsonObject>>();
	final Map<String, List<String>> groupBooks = new HashMap<String, List<String>>();
	final Map<String, List<String>> follows = new HashMap<String, List<String>>();
	final Map<String, String> checkins = new HashMap<String, String>();
	final Map<String, String> blackWorkflows = new HashMap<String, String>();
	final Map<String, String> avatars = new HashMap<String, String>();
	/** The codes /authcode.do drew, by the cookie it set with each. */
	final Map<String, String> authcodes = new HashMap<String, String>();
	/** The QR login keys scanned, with the user each logs in. */
	final Map<String, String> qrLogins = new HashMap<String, String>();
	final List<JsonObject> favourites = new ArrayList<JsonObject>();
	final List<JsonObject> favdirs;
	final Map<String, JsonObject> msgReads = new LinkedHashMap<String, JsonObject>();

	// rong relay
	final List<JsonObject> rongMessages = new ArrayList<JsonObject>();
	// per chat user: the last message handed to one of the user's connections (each is handed on once)
	final Map<String, Long> rongDelivered = new HashMap<String, Long>();
	final Map<String, JsonObject> discussions = new LinkedHashMap<String, JsonObject>();
	// the pad shell's chat (client.do postjson msg=sendmsg)
	final List<JsonObject> chatMessages = new ArrayList<JsonObject>();

	private int nextId = 1000;

	static class Session {
		String key;
		String userId;
		long lastUsed;
	}

	static class Upload {
		String key;
		String fileId;
		String name;
		String type;
		byte[] data;
	}

	private StandInServer(JsonObject seed) {
		this.seed = seed;
		this.sessionMillis = Long.parseLong(setting("standin.sessionMinutes", "STANDIN_SESSION_MINUTES", "30")) * 60000L;
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			users.put(s(u, "id"), u);
		}
		workflows = list(seed, "workflows");
		events = list(seed, "events");
		signs = list(seed, "signs");
		docs = list(seed, "docs");
		blogs = list(seed, "blogs");
		favdirs = list(seed, "favdirs");
		if (seed.has("follows")) {
			for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("follows").entrySet()) {
				List<String> l = new ArrayList<String>();
				for (JsonElement e : f.getValue().getAsJsonArray()) {
					l.add(e.getAsString());
				}
				follows.put(f.getKey(), l);
			}
		}
		for (JsonObject o : workflows) {
			normalise(o);
		}
		for (JsonObject o : docs) {
			normalise(o);
		}
		for (JsonObject o : blogs) {
			normalise(o);
		}
		long start = System.currentTimeMillis();
		JsonObject hr = seed.getAsJsonObject("hr");
		for (Map.Entry<String, JsonElement> t : hr.entrySet()) {
			hrRows.put(t.getKey(), list(hr, t.getKey()));
		}
		List<JsonObject> resources = new ArrayList<JsonObject>();
		for (JsonObject u : users.values()) {
			resources.add(hrmResource(u));
		}
		hrRows.put("HrmResource", resources);
		for (List<JsonObject> rows : hrRows.values()) {
			for (JsonObject row : rows) {
				hrTimes.put(row, start);
			}
		}
	}

	public static StandInServer start(int port) {
		try {
			StandInServer server = new StandInServer(loadSeed());
			server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.http.createContext("/", server.new Handler());
			server.http.setExecutor(Executors.newCachedThreadPool());
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		int port = Integer.parseInt(setting("standin.port", "STANDIN_PORT", "8090"));
		for (int i = 0; i < args.length - 1; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			}
		}
		StandInServer server = start(port);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getPort() + "/client.do");
	}

	static String setting(String property, String env, String def) {
		String v = System.getProperty(property);
		if (v == null || v.length() == 0) {
			v = System.getenv(env);
		}
		return v == null || v.length() == 0 ? def : v;
	}

	private static JsonObject loadSeed() throws IOException {
		String path = setting("standin.seed", "STANDIN_SEED", null);
		InputStream in = null;
		if (path != null) {
			in = new FileInputStream(path);
		}
		if (in == null) {
			in = StandInServer.class.getResourceAsStream("/server/seed.json");
		}
		if (in == null) {
			in = new FileInputStream(new File("stubs/server/seed.json"));
		}
		Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
		try {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} finally {
			reader.close();
		}
	}

	// ---------------------------------------------------------------- request handling

	class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			Req req = new Req(ex);
			Resp resp;
			try {
				synchronized (StandInServer.this) {
					resp = route(req);
				}
			} catch (Exception e) {
				e.printStackTrace();
				resp = Resp.json(error(String.valueOf(e.getMessage()), "500"));
			}
			if (resp.cookie != null) {
				ex.getResponseHeaders().add("Set-Cookie", resp.cookie);
			}
			if (resp.location != null) {
				ex.getResponseHeaders().add("Location", resp.location);
			}
			ex.getResponseHeaders().add("Content-Type", resp.type);
			ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(resp.body);
			out.close();
		}
	}

	private Resp route(Req req) throws Exception {
		String path = req.path;
		if (path.endsWith("/client.do")) {
			return new ClientApi(this).handle(req);
		}
		if (path.contains("/mobile/plugin/")) {
			return new PluginApi(this).handle(req, path.substring(path.indexOf("/mobile/plugin/") + "/mobile/plugin/".length()));
		}
		if (path.endsWith("/download.do") || path.endsWith("/downloadpic.do")) {
			return download(req);
		}
		if (path.endsWith("/authcode.do")) {
			return authcode(req);
		}
		if (path.endsWith("/casToThridWeb.do")) {
			return Resp.html("<html><body><a href=\"" + esc(req.get("url")) + "\">" + esc(req.get("url")) + "</a></body></html>");
		}
		if (path.contains("/rong/")) {
			return rong(req, path.substring(path.indexOf("/rong/") + 6));
		}
		Resp r = Resp.html("<html><body>Not found</body></html>");
		r.status = 404;
		return r;
	}

	/** The user of the request's session, or null when it is missing or expired. */
	String sessionUser(Req req) {
		String key = req.get("sessionkey");
		if (key.length() == 0) {
			key = req.get("verifyid");
		}
		if (key.length() == 0) {
			key = req.cookie("sessionkey");
		}
		Session s = sessions.get(key);
		if (s == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (now - s.lastUsed > sessionMillis) {
			sessions.remove(key);
			return null;
		}
		s.lastUsed = now;
		return s.userId;
	}

	Session newSession(String userId) {
		Session s = new Session();
		s.key = UUID.randomUUID().toString().replace("-", "");
		s.userId = userId;
		s.lastUsed = System.currentTimeMillis();
		sessions.put(s.key, s);
		return s;
	}

	// ---------------------------------------------------------------- files

	Upload store(String key, String name, String type, byte[] data) {
		Upload u = new Upload();
		u.key = key == null || key.length() == 0 ? UUID.randomUUID().toString() : key;
		u.fileId = newId();
		u.name = name == null || name.length() == 0 ? "file" + u.fileId : name;
		u.type = type == null || type.length() == 0 ? "application/octet-stream" : type;
		u.data = data;
		uploads.put(u.key, u);
		files.put(u.fileId, u);
		return u;
	}

	/** An upload named as "emobile:upload:KEY" (or just KEY). */
	Upload uploadByRef(String ref) {
		if (ref == null) {
			return null;
		}
		if (ref.startsWith("emobile:upload:")) {
			ref = ref.substring("emobile:upload:".length());
		}
		return uploads.get(ref);
	}

	private Resp download(Req req) throws IOException {
		Upload u = files.get(req.get("fileid"));
		if (u == null) {
			u = uploadByRef(req.get("uploadID"));
		}
		if (u == null) {
			// a chat picture: the file id as the url
			u = files.get(req.get("url"));
		}
		if (u != null) {
			Resp r = Resp.bytes(u.data, u.type);
			return r;
		}
		if (req.path.endsWith("/downloadpic.do")) {
			// head pictures and icons named by path: a plain square whose colour follows the name
			String name = req.get("url");
			return Resp.bytes(png(name, null), "image/png");
		}
		Resp r = Resp.json(error("file not found", "404"));
		r.status = 404;
		return r;
	}

	private Resp authcode(Req req) throws IOException {
		String code = String.valueOf(1000 + new Random().nextInt(9000));
		String key = UUID.randomUUID().toString().replace("-", "");
		authcodes.put(key, code);
		Resp r = Resp.bytes(png("authcode", code), "image/png");
		r.cookie = "authcode=" + key + "; Path=/";
		return r;
	}

	static byte[] png(String name, String text) throws IOException {
		int w = text == null ? 48 : 80;
		BufferedImage img = new BufferedImage(w, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int h = name == null ? 0 : name.hashCode();
		g.setColor(new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)));
		g.fillRect(0, 0, w, 32);
		if (text != null) {
			try {
				g.setColor(Color.WHITE);
				g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
				g.drawString(text, 14, 24);
			} catch (Throwable noFonts) {
				// headless without fonts: the plain image is still a valid answer
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- rong relay

	private Resp rong(Req req, String op) {
		String me = rongTokens.get(req.get("token"));
		if (me == null) {
			return Resp.json(obj("error", "invalid token"));
		}
		if ("connect".equals(op)) {
			return Resp.json(obj("userId", me));
		}
		if ("send".equals(op)) {
			JsonObject m = new JsonObject();
			m.addProperty("messageId", rongMessages.size() + 1);
			m.addProperty("conversationType", req.get("conversationType"));
			m.addProperty("targetId", req.get("targetId"));
			m.addProperty("senderUserId", me);
			m.addProperty("objectName", req.get("objectName"));
			m.addProperty("content", req.get("content"));
			m.addProperty("sentTime", System.currentTimeMillis());
			rongMessages.add(m);
			JsonObject r = new JsonObject();
			r.add("messageId", m.get("messageId"));
			r.add("sentTime", m.get("sentTime"));
			return Resp.json(r);
		}
		if ("pull".equals(op)) {
			Long delivered = rongDelivered.get(me);
			long since = Math.max(parseLong(req.get("since"), 0), delivered == null ? 0 : delivered);
			JsonArray out = new JsonArray();
			for (JsonObject m : rongMessages) {
				if (m.get("messageId").getAsLong() <= since || me.equals(s(m, "senderUserId"))) {
					continue;
				}
				String type = s(m, "conversationType");
				String target = s(m, "targetId");
				JsonObject copy = m.deepCopy();
				if ("PRIVATE".equals(type) || "SYSTEM".equals(type)) {
					if (!me.equals(target)) {
						continue;
					}
					copy.addProperty("targetId", s(m, "senderUserId"));
				} else {
					JsonObject d = discussions.get(target);
					if (d == null || !contains(d.getAsJsonArray("memberIds"), me)) {
						continue;
					}
				}
				out.add(copy);
			}
			rongDelivered.put(me, (long) rongMessages.size());
			JsonObject r = new JsonObject();
			r.add("messages", out);
			return Resp.json(r);
		}
		if ("read".equals(op)) {
			long id = parseLong(req.get("messageId"), 0);
			if (id > 0 && id <= rongMessages.size()) {
				JsonObject read = rongMessages.get((int) id - 1);
				JsonObject m = new JsonObject();
				m.addProperty("messageId", rongMessages.size() + 1);
				m.addProperty("conversationType", s(read, "conversationType"));
				boolean direct = "PRIVATE".equals(s(read, "conversationType")) || "SYSTEM".equals(s(read, "conversationType"));
				m.addProperty("targetId", direct ? s(read, "senderUserId") : s(read, "targetId"));
				m.addProperty("senderUserId", me);
				m.addProperty("objectName", "RC:ReadNtf");
				m.addProperty("content", "{\"messageId\":" + id + "}");
				m.addProperty("sentTime", System.currentTimeMillis());
				if (!direct) {
					// a read notice in a discussion goes to the sender only, as a private notice
					m.addProperty("conversationType", "PRIVATE");
					m.addProperty("targetId", s(read, "senderUserId"));
				}
				rongMessages.add(m);
			}
			return Resp.json(new JsonObject());
		}
		if ("discussion".equals(op)) {
			return Resp.json(discussion(req, me));
		}
		if ("user".equals(op)) {
			JsonObject user = rongUsers.get(req.get("userId"));
			return Resp.json(user != null ? user : obj("error", "unknown user"));
		}
		return Resp.json(obj("error", "unknown operation " + op));
	}

	private JsonObject discussion(Req req, String me) {
		String op = req.get("op");
		String id = req.get("discussionId");
		JsonObject d;
		if ("create".equals(op)) {
			d = new JsonObject();
			id = "d" + newId();
			d.addProperty("discussionId", id);
			d.addProperty("name", req.get("name"));
			d.addProperty("creatorId", me);
			JsonArray members = new JsonArray();
			members.add(me);
			d.add("memberIds", members);
			discussions.put(id, d);
			op = "add";
		}
		d = discussions.get(id);
		if (d == null) {
			return obj("error", "no discussion " + id);
		}
		JsonArray members = d.getAsJsonArray("memberIds");
		if ("add".equals(op)) {
			for (String u : splitList(req.get("userIds"))) {
				if (!contains(members, u)) {
					members.add(u);
				}
			}
		} else if ("remove".equals(op) || "quit".equals(op)) {
			List<String> gone = "quit".equals(op) ? java.util.Collections.singletonList(me) : splitList(req.get("userIds"));
			for (String u : gone) {
				members.remove(new JsonPrimitive(u));
			}
		} else if ("rename".equals(op)) {
			d.addProperty("name", req.get("name"));
		}
		return d;
	}

	// ---------------------------------------------------------------- shared helpers

	synchronized String newId() {
		return String.valueOf(++nextId);
	}

	/** Gives a seeded or new record the lists and maps that the server keeps on it. */
	void normalise(JsonObject o) {
		String[] lists = {"readers", "handled", "logs", "attachments", "favourites", "praises", "replies"};
		for (String k : lists) {
			if (!o.has(k)) {
				o.add(k, new JsonArray());
			}
		}
		if (!o.has("scores")) {
			o.add("scores", new JsonObject());
		}
		if (!o.has("fields")) {
			o.add("fields", new JsonObject());
		}
	}

	void markRead(JsonArray readers, String u) {
		if (!contains(readers, u)) {
			readers.add(u);
		}
	}

	JsonObject user(String id) {
		return users.get(id);
	}

	String userName(String id) {
		JsonObject u = users.get(id);
		return u == null ? "" : s(u, "name");
	}

	String headpic(String id) {
		String a = avatars.get(id);
		return a != null ? a : "/downloadpic.do?url=/images/head/" + id + ".png";
	}

	JsonObject hrmResource(JsonObject u) {
		String id = s(u, "id");
		String[] py = pinyin(s(u, "name"));
		return obj("ID", id, "Name", s(u, "name"), "PYName", py[0], "FullPYName", py[1],
				"loginid", s(u, "loginid"), "HeaderURL", headpic(id), "DepartmentID", s(u, "deptid"),
				"DepartmentName", s(u, "dept"), "SubCompanyID", s(u, "subcomid"), "SubCompanyName", s(u, "subcom"),
				"title", s(u, "jobtitle"), "mobile", s(u, "mobile"), "mobilecall", s(u, "mobile"), "tel", s(u, "telephone"),
				"email", s(u, "email"), "managerID", s(u, "managerid"), "managerName", userName(s(u, "managerid")),
				"statusName", s(u, "status"), "locationName", s(u, "location"), "showorder", id);
	}

	/** A name's pinyin in lower case: its initials and in full, a Chinese character by its syllable, other letters as they are. */
	private static String[] pinyin(String name) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder initials = new StringBuilder();
		StringBuilder full = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				// not read as Chinese: kept below when it is a letter
			}
			if (py != null && py.length > 0) {
				initials.append(py[0].charAt(0));
				full.append(py[0]);
			} else if (Character.isLetterOrDigit(c)) {
				initials.append(Character.toLowerCase(c));
				full.append(Character.toLowerCase(c));
			}
		}
		return new String[] { initials.toString(), full.toString() };
	}

	/** Records a change of an HR row, so a later sync from an earlier timestamp returns it. */
	void hrChanged(String table, String key, String value, JsonObject newRow) {
		List<JsonObject> rows = hrRows.get(table);
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(s(rows.get(i), key))) {
				hrTimes.remove(rows.get(i));
				rows.set(i, newRow);
				hrTimes.put(newRow, System.currentTimeMillis());
				return;
			}
		}
		rows.add(newRow);
		hrTimes.put(newRow, System.currentTimeMillis());
	}

	void push(String userId, String alert, String para) {
		List<JsonObject> q = pushQueue.get(userId);
		if (q == null) {
			q = new ArrayList<JsonObject>();
			pushQueue.put(userId, q);
		}
		q.add(obj("alert", alert, "badge", String.valueOf(q.size() + 1), "sound", "1", "vibrate", "1", "para", para,
				"msg", alert, "fromID", "0", "fromName", "system", "toID", userId, "serverAddress", ""));
		if (para.startsWith("module=1&detailid=")) {
			workflowMessage(userId, alert, para.substring("module=1&detailid=".length()));
		}
	}

	/**
	 * A workflow to-do also reaches the user's message centre as a chat message from the workflow
	 * type's system sender "<typeid>|wf|<ryudid>": a text whose extra carries the alert and the
	 * request (para: module, scope, detail, creater, receivetime, wftypename).
	 */
	private void workflowMessage(String userId, String alert, String requestId) {
		for (JsonObject wf : workflows) {
			if (!requestId.equals(s(wf, "id"))) {
				continue;
			}
			String ryudid = s(seed, "ryudid");
			JsonObject para = obj("module", "1", "scope", s(wf, "typeid"), "detail", requestId, "creater", userName(s(wf, "creatorid")),
					"receivetime", now("yyyy-MM-dd HH:mm:ss"), "wftypename", s(wf, "typename"));
			JsonObject content = obj("content", alert, "extra", obj("alert", alert, "para", para).toString());
			JsonObject m = new JsonObject();
			m.addProperty("messageId", rongMessages.size() + 1);
			m.addProperty("conversationType", "PRIVATE");
			m.addProperty("targetId", userId + "|" + ryudid);
			m.addProperty("senderUserId", s(wf, "typeid") + "|wf|" + ryudid);
			m.addProperty("objectName", "RC:TxtMsg");
			m.addProperty("content", content.toString());
			m.addProperty("sentTime", System.currentTimeMillis());
			rongMessages.add(m);
		}
	}

	static JsonObject error(String text, String no) {
		return obj("error", text, "errorno", no);
	}

	/** A JSON object from key/value pairs; values that are no JsonElement are written as strings. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else {
				o.addProperty((String) kv[i], v == null ? "" : String.valueOf(v));
			}
		}
		return o;
	}

	static String s(JsonObject o, String key) {
		if (o == null) {
			return "";
		}
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static List<JsonObject> list(JsonObject o, String key) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		JsonArray a = o.getAsJsonArray(key);
		if (a != null) {
			for (JsonElement e : a) {
				l.add(e.getAsJsonObject());
			}
		}
		return l;
	}

	static JsonArray array(List<? extends JsonElement> l) {
		JsonArray a = new JsonArray();
		for (JsonElement e : l) {
			a.add(e);
		}
		return a;
	}

	static boolean contains(JsonArray a, String v) {
		return a != null && a.contains(new JsonPrimitive(v));
	}

	static List<String> splitList(String v) {
		List<String> l = new ArrayList<String>();
		if (v != null) {
			for (String p : v.split(",")) {
				if (p.trim().length() > 0) {
					l.add(p.trim());
				}
			}
		}
		return l;
	}

	static long parseLong(String v, long def) {
		try {
			return Long.parseLong(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static String esc(String v) {
		return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String jsString(String v) {
		return "'" + (v == null ? "" : v.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("</", "<\\/")) + "'";
	}

	// ---------------------------------------------------------------- request / response

	/** One request: query and form parameters (urlencoded or multipart), uploaded parts, cookies. */
	static class Req {
		final String method;
		final String path;
		final String host;
		final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		final Map<String, Upload> parts = new LinkedHashMap<String, Upload>();
		final Map<String, String> cookies = new HashMap<String, String>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			host = ex.getRequestHeaders().getFirst("Host");
			parseForm(ex.getRequestURI().getRawQuery());
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String c : cookie.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) {
						cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
					}
				}
			}
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, type);
			} else if (body.length > 0 && (type == null || type.contains("form-urlencoded"))) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1));
			}
		}

		String get(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}

		List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? new ArrayList<String>() : v;
		}

		String cookie(String name) {
			String v = cookies.get(name);
			return v == null ? "" : v;
		}

		void add(String name, String value) {
			List<String> v = params.get(name);
			if (v == null) {
				v = new ArrayList<String>();
				params.put(name, v);
			}
			v.add(value);
		}

		private void parseForm(String raw) throws IOException {
			if (raw == null) {
				return;
			}
			for (String pair : raw.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				add(decode(k), decode(v));
			}
		}

		private static String decode(String v) {
			try {
				return URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				return v;
			}
		}

		private void parseMultipart(byte[] body, String type) {
			int b = type.indexOf("boundary=");
			if (b < 0) {
				return;
			}
			String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2; // CRLF
				int next = indexOf(body, delim, start);
				if (next < 0) {
					break;
				}
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (headerEnd < 0 || headerEnd > next) {
					break;
				}
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				int dataStart = headerEnd + 4;
				int dataEnd = next - 2; // CRLF before the delimiter
				byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
				System.arraycopy(body, dataStart, data, 0, data.length);
				String name = headerValue(headers, "name");
				String filename = headerValue(headers, "filename");
				if (filename != null) {
					Upload u = new Upload();
					u.name = filename;
					u.data = data;
					for (String line : headers.split("\r\n")) {
						if (line.toLowerCase().startsWith("content-type:")) {
							u.type = line.substring(13).trim();
						}
					}
					parts.put(name, u);
				} else if (name != null) {
					add(name, new String(data, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String headerValue(String headers, String key) {
			int i = headers.indexOf(" " + key + "=\"");
			if (i < 0) {
				i = headers.indexOf(";" + key + "=\"");
			}
			if (i < 0) {
				return null;
			}
			int s = i + key.length() + 3;
			int e = headers.indexOf('"', s);
			return e < 0 ? null : headers.substring(s, e);
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	static class Resp {
		int status = 200;
		String type;
		byte[] body;
		String cookie;
		String location;

		static Resp json(JsonElement e) {
			Resp r = new Resp();
			r.type = "application/json; charset=utf-8";
			r.body = e.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Resp html(String html) {
			Resp r = new Resp();
			r.type = "text/html; charset=utf-8";
			r.body = html.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Resp text(String text) {
			Resp r = new Resp();
			r.type = "text/plain; charset=utf-8";
			r.body = text.getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Resp bytes(byte[] data, String type) {
			Resp r = new Resp();
			r.type = type;
			r.body = data;
			return r;
		}
	}
}
