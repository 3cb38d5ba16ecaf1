/*
 * Stand-in for the company server's "client.do?method=..." API (part of server.StandInServer):
 * configuration, login and sessions, modules and unread counts, workflows and their form pages,
 * lists, calendar, sign-ins and check-in, uploads, face checks, Rong tokens, HR table sync and the
 * pad shell's chat.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.StandInServer.Req;
import server.StandInServer.Resp;
import server.StandInServer.Session;
import server.StandInServer.Upload;

import static server.StandInServer.array;
import static server.StandInServer.contains;
import static server.StandInServer.error;
import static server.StandInServer.esc;
import static server.StandInServer.jsString;
import static server.StandInServer.now;
import static server.StandInServer.obj;
import static server.StandInServer.parseLong;
import static server.StandInServer.s;
import static server.StandInServer.splitList;

class ClientApi {

	static final String DATE = "yyyy-MM-dd";
	static final String TIME = "HH:mm:ss";
	static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	final StandInServer sv;

	ClientApi(StandInServer sv) {
		this.sv = sv;
	}

	Resp handle(Req req) throws Exception {
		String method = req.get("method");
		if ("getconfig".equals(method)) {
			JsonObject config = sv.seed.getAsJsonObject("config").deepCopy();
			if (faceCheck().length() > 0) {
				config.addProperty("isOpenPadFace", "1");
			}
			// standin.kuangShi "1": the face checks use the Megvii screen (the seed's value otherwise)
			config.addProperty("isUseKuangShi", StandInServer.setting("standin.kuangShi", "STANDIN_KUANGSHI", s(config, "isUseKuangShi")));
			// standin.newdocreply "0": replies are new documents, read as a thread (DocCommentFragment); the seed's value otherwise
			config.addProperty("newdocreply", StandInServer.setting("standin.newdocreply", "STANDIN_NEWDOCREPLY", s(config, "newdocreply")));
			// standin.newdoc "0": a server without the document centre, whose News and Documents are plain lists (frag.ListFragment)
			config.addProperty("newdoc", StandInServer.setting("standin.newdoc", "STANDIN_NEWDOC", s(config, "newdoc")));
			return Resp.json(obj("config", config));
		}
		if ("login".equals(method)) {
			return login(req);
		}
		if ("verifysession".equals(method)) {
			return Resp.text(sv.sessionUser(req) != null ? "1" : "0");
		}
		if ("pullmsg".equals(method)) {
			String u = sv.udidUsers.get(req.get("udid"));
			List<JsonObject> q = u == null ? null : sv.pushQueue.get(u);
			if (q == null || q.isEmpty()) {
				return Resp.json(new JsonObject());
			}
			return Resp.json(q.remove(0));
		}
		String u = sv.sessionUser(req);
		if (u == null) {
			JsonObject lost = error(StandInServer.SESSION_LOST, "005");
			// a WebView shows this text as the page the app checks for
			return "getpage".equals(method) ? Resp.text(lost.toString()) : Resp.json(lost);
		}
		if ("logout".equals(method)) {
			sv.sessions.remove(sessionKey(req));
			return Resp.json(obj("result", "1"));
		}
		if ("getmodules".equals(method)) {
			return Resp.json(obj("modules", modules(u), "quicknews", sv.seed.getAsJsonArray("quicknews")));
		}
		if ("getuser".equals(method)) {
			String id = req.get("userid");
			JsonObject p = profile(id.length() == 0 ? u : id);
			return Resp.json(p != null ? p : error("no such user", "404"));
		}
		if ("getcount".equals(method)) {
			String n = String.valueOf(unread(u, req.get("module")));
			return Resp.json(obj("unread", n, "count", n));
		}
		if ("getwfpages".equals(method)) {
			// without the document centre, News (2) and Documents (3) ask for their lists through getwfpages too
			String module = req.get("module");
			return Resp.json("2".equals(module) || "3".equals(module) ? page(plainList(u, module, req.get("keyword")), req) : workflowPage(u, req));
		}
		if ("getworkcenter".equals(method)) {
			return Resp.json(workCenter(u, req));
		}
		if ("getwf".equals(method)) {
			JsonObject wf = workflow(req.get("detailid"));
			JsonArray l = new JsonArray();
			if (wf != null) {
				l.add(workflowRow(wf, u, req.get("module")));
			}
			return Resp.json(obj("list", l));
		}
		if ("getadrpages".equals(method)) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject p : sv.users.values()) {
				if (matches(s(p, "name") + s(p, "loginid") + s(p, "dept"), req.get("keyword"))) {
					rows.add(obj("id", s(p, "id"), "subject", s(p, "name"), "description", s(p, "dept"), "image", sv.headpic(s(p, "id"))));
				}
			}
			return Resp.json(page(rows, req));
		}
		if ("getlist".equals(method) || "getdocpages".equals(method)) {
			return Resp.json(page(plainList(u, req.get("module"), req.get("keyword")), req));
		}
		if ("getrelaccount".equals(method)) {
			return Resp.json(obj("users", accounts(u)));
		}
		if ("chgaccount".equals(method)) {
			return chgaccount(req, u);
		}
		if ("getpage".equals(method)) {
			return getpage(req, u);
		}
		if ("getjson".equals(method)) {
			return getjson(req, u);
		}
		if ("postjson".equals(method)) {
			return postjson(req, u);
		}
		if ("upload".equals(method) || "faceUpload".equals(method)) {
			return upload(req, u, "faceUpload".equals(method));
		}
		if ("delupload".equals(method)) {
			Upload up = sv.uploads.remove(req.get("uploadID"));
			if (up != null) {
				sv.files.remove(up.fileId);
			}
			return Resp.json(obj("result", up != null ? "1" : "0"));
		}
		if ("getupload".equals(method)) {
			Upload up = sv.uploadByRef(req.get("uploadID"));
			return up != null ? Resp.bytes(up.data, up.type) : Resp.json(error("no such upload", "404"));
		}
		if ("faceanalyse".equals(method)) {
			boolean ok = sv.uploadByRef(req.get("uploadKey")) != null && sv.uploadByRef(req.get("uploadKeyEnv")) != null
					&& sv.uploads.containsKey("face:" + u);
			return Resp.json(obj("result", obj("status", ok ? "1" : "0", "description", ok ? "face matched" : "no face collected or images missing")));
		}
		if ("getSignType".equals(method)) {
			return Resp.json(obj("androidsign", "0", "androidkey", "", "editModeIsRevision", "0"));
		}
		if ("gettoken".equals(method) || "getopenfiretoken".equals(method)) {
			// the Openfire token is the password of the user's chat account (stubs/prosody/start.sh registers it)
			String token = "getopenfiretoken".equals(method) ? s(sv.users.get(u), "password")
					: "rt" + UUID.randomUUID().toString().replace("-", "");
			String rongId = req.get("userid");
			if (rongId.length() == 0) {
				rongId = u + "|" + s(sv.seed, "ryudid");
			}
			sv.rongTokens.put(token, rongId);
			sv.rongUsers.put(rongId, obj("userId", rongId, "name", req.get("userName"), "portraitUri", req.get("portraitUri")));
			return Resp.json(obj("token", token, "mutiMessage", "1"));
		}
		if ("checkin".equals(method)) {
			return checkin(req, u);
		}
		if ("syncData".equals(method)) {
			return syncData(req, u);
		}
		if ("group".equals(method)) {
			List<String> book = groupBook(u);
			String id = req.get("groupid");
			if ("delgroupbook".equals(req.get("operation"))) {
				book.remove(id);
			} else if ("addgroupbook".equals(req.get("operation")) && !book.contains(id)) {
				book.add(id);
			}
			return Resp.json(obj("result", "true"));
		}
		return Resp.json(error("unknown method " + method, "404"));
	}

	// ---------------------------------------------------------------- login and the user

	private Resp login(Req req) {
		// the setting standin.authcode (STANDIN_AUTHCODE) "1": the typed code must be the one of the
		// image /authcode.do last served this client (its cookie); each image counts once
		if ("1".equals(StandInServer.setting("standin.authcode", "STANDIN_AUTHCODE", "0"))) {
			String code = sv.authcodes.remove(req.cookie("authcode"));
			if (req.get("authcode").length() == 0) {
				return Resp.json(error("请输入验证码 (enter the code)", "112"));
			}
			if (!req.get("authcode").equals(code)) {
				return Resp.json(error("验证码错误 (wrong code)", "113"));
			}
		}
		JsonObject user = null;
		for (JsonObject p : sv.users.values()) {
			if (s(p, "loginid").equalsIgnoreCase(req.get("loginid").trim())) {
				user = p;
			}
		}
		if (user == null || !s(user, "password").equals(req.get("password"))) {
			return Resp.json(error("用户名或密码错误 (wrong user name or password)", "101"));
		}
		String u = s(user, "id");
		Session session = sv.newSession(u);
		if (req.get("udid").length() > 0) {
			sv.udidUsers.put(req.get("udid"), u);
		}
		JsonObject r = obj("sessionkey", session.key, "headpic", sv.headpic(u));
		if (!"0".equals(req.get("isneedmoulds"))) {
			JsonObject seed = sv.seed;
			r = obj("sessionkey", session.key, "headpic", sv.headpic(u), "createworkflow", "1", "creategroupchat", "1",
					"hrmorgshow", "true", "openfireModule", StandInServer.setting("standin.openfireModule", "STANDIN_OPENFIRE_MODULE", "false"),
					"openfireHost", StandInServer.setting("standin.openfireHost", "STANDIN_OPENFIRE_HOST", "127.0.0.1"),
					"openfireDomain", StandInServer.setting("standin.openfireDomain", "STANDIN_OPENFIRE_DOMAIN", "localhost"),
					"mysubordinateshow", "true", "sameDepartmentshow", "true", "commonGroupshow", "true", "groupChatshow", "true",
					"allPeopleshow", "true", "forceUpdate", "0", "faceStatusEdit", "0", "openfaceanalyse", faceCheck("openfaceanalyse"), "faceScan", faceCheck("faceScan"),
					"collectionFaceHideBack", "0", "selfsecurity", "0", "isAllowJailBreak", "1", "hasBroadCast", "1",
					"ryudidNew", s(seed, "ryudid"), "rongAppKey", s(seed, "rongAppKey"),
					"messagetypes", seed.getAsJsonArray("messagetypes"), "navigation", seed.getAsJsonArray("navigation"),
					"groups", seed.getAsJsonArray("groups"), "modules", modules(u),
					"quicknews", seed.getAsJsonArray("quicknews"), "wctmodules", seed.getAsJsonArray("wctmodules"));
		}
		Resp resp = Resp.json(r);
		resp.cookie = "sessionkey=" + session.key + "; Path=/";
		return resp;
	}

	/**
	 * Face checks are off unless the setting standin.faceCheck (STANDIN_FACE_CHECK) names the login
	 * answers to turn on, comma-separated: faceScan (collect a face after login), openfaceanalyse
	 * (verify the face at login); getconfig then answers isOpenPadFace=1.
	 */
	static String faceCheck() {
		return StandInServer.setting("standin.faceCheck", "STANDIN_FACE_CHECK", "");
	}

	private static String faceCheck(String answer) {
		return ("," + faceCheck() + ",").contains("," + answer + ",") ? "1" : "0";
	}

	/** The modules this user may use, with their unread counts (all values strings). */
	JsonArray modules(String u) {
		JsonArray out = new JsonArray();
		for (JsonElement e : sv.seed.getAsJsonArray("modules")) {
			JsonObject m = e.getAsJsonObject();
			if (m.has("users") && !contains(m.getAsJsonArray("users"), u)) {
				continue;
			}
			JsonObject copy = m.deepCopy();
			copy.remove("users");
			String n = String.valueOf(unread(u, s(m, "module")));
			copy.addProperty("count", n);
			copy.addProperty("unread", n);
			out.add(copy);
		}
		return out;
	}

	JsonObject profile(String id) {
		JsonObject p = sv.user(id);
		if (p == null) {
			return null;
		}
		return obj("id", id, "mobile", s(p, "mobile"), "telephone", s(p, "telephone"), "email", s(p, "email"),
				"name", s(p, "name"), "dept", s(p, "dept"), "subcom", s(p, "subcom"), "jobtitle", s(p, "jobtitle"),
				"headerpic", sv.headpic(id), "sex", s(p, "sex"), "manager", sv.userName(s(p, "managerid")),
				"status", s(p, "status"), "location", s(p, "location"));
	}

	private JsonArray accounts(String u) {
		JsonArray out = new JsonArray();
		String master = master(u);
		List<String> ids = new ArrayList<String>();
		ids.add(master);
		JsonArray rel = sv.user(master).getAsJsonArray("relaccounts");
		if (rel != null) {
			for (JsonElement e : rel) {
				ids.add(e.getAsString());
			}
		}
		for (String id : ids) {
			JsonObject p = sv.user(id);
			out.add(obj("id", id, "name", s(p, "name"), "jobtitle", s(p, "jobtitle"), "dept", s(p, "dept"),
					"subcom", s(p, "subcom"), "iscur", id.equals(u) ? "1" : "0", "belongtoshow", p.has("belongtoshow") ? s(p, "belongtoshow") : "1",
					"ismaster", id.equals(master) ? "1" : "0", "headerpic", sv.headpic(id)));
		}
		return out;
	}

	/** The master account of u: u itself, or the user whose related accounts name u. */
	private String master(String u) {
		for (JsonObject p : sv.users.values()) {
			if (contains(p.getAsJsonArray("relaccounts"), u)) {
				return s(p, "id");
			}
		}
		return u;
	}

	private Resp chgaccount(Req req, String u) {
		String to = req.get("reluserid");
		boolean ok = false;
		for (JsonElement e : accounts(u)) {
			ok |= to.equals(s(e.getAsJsonObject(), "id"));
		}
		if (!ok) {
			return Resp.json(error("not a related account", "120"));
		}
		sv.sessions.get(sessionKey(req)).userId = to;
		return Resp.json(obj("error", ""));
	}

	private String sessionKey(Req req) {
		String key = req.get("sessionkey");
		return key.length() > 0 ? key : req.cookie("sessionkey");
	}

	int unread(String u, String module) {
		int n = 0;
		if (isFlowModule(module)) {
			for (JsonObject wf : flowList(u, module)) {
				if ("1".equals(isNew(wf, u))) {
					n++;
				}
			}
		} else if ("2".equals(module) || "3".equals(module)) {
			for (JsonObject d : sv.docs) {
				if (module.equals(s(d, "module")) && !contains(d.getAsJsonArray("readers"), u)) {
					n++;
				}
			}
		} else if ("4".equals(module)) {
			String today = now(DATE);
			for (JsonObject ev : eventsOf(u)) {
				if (!"1".equals(s(ev, "status")) && s(ev, "startdate").startsWith(today)) {
					n++;
				}
			}
		} else if ("11".equals(module)) {
			for (JsonObject b : sv.blogs) {
				if (!u.equals(s(b, "userid")) && !contains(b.getAsJsonArray("readers"), u)) {
					n++;
				}
			}
		} else if ("-1002".equals(module)) {
			for (JsonObject d : sv.dings) {
				for (JsonElement r : d.getAsJsonArray("dingRecivers")) {
					if (u.equals(s(r.getAsJsonObject(), "userid")) && "false".equals(s(r.getAsJsonObject(), "confirm"))) {
						n++;
					}
				}
			}
		}
		return n;
	}

	// ---------------------------------------------------------------- workflows

	static boolean isFlowModule(String module) {
		return "1".equals(module) || "7".equals(module) || "8".equals(module) || "9".equals(module) || "10".equals(module);
	}

	JsonObject workflow(String id) {
		for (JsonObject wf : sv.workflows) {
			if (id.equals(s(wf, "id"))) {
				return wf;
			}
		}
		return null;
	}

	/** Whose turn it is: a route member, the creator after a return, or nobody once archived. */
	static String operator(JsonObject wf) {
		if ("archived".equals(s(wf, "status"))) {
			return "";
		}
		int step = wf.get("step").getAsInt();
		return step < 0 ? s(wf, "creatorid") : wf.getAsJsonArray("route").get(step).getAsString();
	}

	static boolean involved(JsonObject wf, String u) {
		return u.equals(s(wf, "creatorid")) || contains(wf.getAsJsonArray("route"), u);
	}

	static String isNew(JsonObject wf, String u) {
		return u.equals(operator(wf)) && !contains(wf.getAsJsonArray("readers"), u) ? "1" : "0";
	}

	/** Module 1 to do, 7 handled, 8 my requests, 9 finished, 10 all I take part in. */
	List<JsonObject> flowList(String u, String module) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject wf : sv.workflows) {
			boolean in;
			if ("1".equals(module)) {
				in = u.equals(operator(wf));
			} else if ("7".equals(module)) {
				in = contains(wf.getAsJsonArray("handled"), u) && !u.equals(operator(wf));
			} else if ("8".equals(module)) {
				in = u.equals(s(wf, "creatorid"));
			} else if ("9".equals(module)) {
				in = "archived".equals(s(wf, "status")) && involved(wf, u);
			} else {
				in = involved(wf, u);
			}
			if (in) {
				out.add(wf);
			}
		}
		Collections.sort(out, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return s(b, "lastoperated").compareTo(s(a, "lastoperated"));
			}
		});
		return out;
	}

	JsonObject workflowRow(JsonObject wf, String u, String module) {
		String creator = s(wf, "creatorid");
		return obj("id", s(wf, "id"), "subject", s(wf, "title"), "description", sv.userName(creator) + " " + s(wf, "createtime"),
				"time", s(wf, "lastoperated"), "isnew", isNew(wf, u), "image", sv.headpic(creator), "url", "",
				"createtime", s(wf, "createtime"), "creator", sv.userName(creator), "creatorid", creator,
				"wftype", s(wf, "typename"), "canmultisubmit", "1".equals(module) ? "true" : "false",
				"f_weaver_belongto_userid", u, "f_weaver_belongto_usertype", "0", "formsignaturemd5", "");
	}

	private JsonObject workflowPage(String u, Req req) {
		String module = req.get("module");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		// the type filter: workflowtypeid is the chosen group ("0": any), workflowid the chosen type ("": any)
		String group = req.get("workflowtypeid");
		String type = req.get("workflowid");
		// listtypes: the workflow types of the user's list, as the filter offers them
		StringBuilder listtypes = new StringBuilder();
		for (JsonObject wf : flowList(u, module)) {
			if (!("," + listtypes + ",").contains("," + s(wf, "typeid") + ",")) {
				listtypes.append(listtypes.length() > 0 ? "," : "").append(s(wf, "typeid"));
			}
			if (matches(s(wf, "title"), req.get("keyword")) && (group.length() == 0 || "0".equals(group)
					|| group.equals(s(workflowType(s(wf, "typeid")), "groupid")))
					&& (type.length() == 0 || type.equals(s(wf, "typeid")))
					&& (req.get("createid").length() == 0 || req.get("createid").equals(s(wf, "creatorid")))
					&& s(wf, "createtime").compareTo(req.get("createdatestart")) >= 0
					&& (req.get("createdateend").length() == 0 || s(wf, "createtime").substring(0, 10).compareTo(req.get("createdateend")) <= 0)) {
				rows.add(workflowRow(wf, u, module));
			}
		}
		JsonObject page = page(rows, req);
		page.addProperty("isneedremark", "0");
		page.addProperty("listtypes", listtypes.toString());
		return page;
	}

	private JsonObject workCenter(String u, Req req) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject wf : flowList(u, "1")) {
			String creator = s(wf, "creatorid");
			rows.add(obj("id", s(wf, "id"), "module", "1", "scope", "1", "status", isNew(wf, u), "recivetime", s(wf, "lastoperated"),
					"name", s(wf, "title"), "creater", sv.userName(creator), "createrid", creator,
					"creatermobile", s(sv.user(creator), "mobile"), "category", "1"));
		}
		String today = now(DATE);
		for (JsonObject ev : eventsOf(u)) {
			if (!"1".equals(s(ev, "status")) && s(ev, "enddate").compareTo(today) >= 0) {
				String creator = s(ev, "creatorid");
				rows.add(obj("id", s(ev, "id"), "module", "4", "scope", "1", "status", "0", "recivetime", s(ev, "startdate"),
						"name", s(ev, "title"), "creater", sv.userName(creator), "createrid", creator,
						"creatermobile", s(sv.user(creator), "mobile"), "category", "2"));
			}
		}
		String category = req.get("categoryid");
		if (category.length() > 0) {
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (!category.equals(s(rows.get(i), "category"))) {
					rows.remove(i);
				}
			}
		}
		if ("getCount".equals(req.get("func"))) {
			return obj("count", String.valueOf(rows.size()), "unread", String.valueOf(unread(u, "1")));
		}
		return page(rows, req);
	}

	/** Approve ("submit") or return ("reject") a workflow; only its current operator may, with an opinion where its type asks. */
	boolean act(JsonObject wf, String u, String op, String remark) {
		if (wf == null || !u.equals(operator(wf)) || "submit".equals(op) && wf.get("step").getAsInt() >= 0 && mustRemark(wf)
				&& remark.length() == 0) {
			return false;
		}
		int step = wf.get("step").getAsInt();
		JsonObject user = sv.user(u);
		wf.getAsJsonArray("logs").add(obj("operatorId", u, "operatorName", s(user, "name"), "operatorDept", s(user, "dept"),
				"nodeId", String.valueOf(step), "nodeName", nodeName(wf, step), "operateDate", now(DATE), "operateTime", now(TIME),
				"remark", remark, "operateType", "submit".equals(op) ? "0" : "3", "receivedPersons", "", "remarkLocation", "",
				"handWrittenSign", "", "speechAttachment", "", "eletriSignature", "", "remarkSign", "", "customSign", "",
				"signDocHtmls", "", "signWorkFlowHtmls", "", "annexDocHtmls", ""));
		if (!contains(wf.getAsJsonArray("handled"), u)) {
			wf.getAsJsonArray("handled").add(u);
		}
		int size = wf.getAsJsonArray("route").size();
		step = "submit".equals(op) ? step + 1 : Math.max(-1, step - 1);
		wf.addProperty("step", step);
		if (step >= size) {
			wf.addProperty("status", "archived");
			sv.push(s(wf, "creatorid"), "Finished: " + s(wf, "title"), "module=9&detailid=" + s(wf, "id"));
		} else {
			String next = operator(wf);
			wf.getAsJsonArray("readers").remove(new com.google.gson.JsonPrimitive(next));
			// a workflow type the user took off push (PushSetFragment) sends no push
			if (!splitList(sv.blackWorkflows.get(next)).contains(s(wf, "typeid"))) {
				sv.push(next, "To do: " + s(wf, "title"), "module=1&detailid=" + s(wf, "id"));
			}
		}
		wf.addProperty("lastoperated", now(DATETIME));
		return true;
	}

	/** Whether the workflow's type requires an opinion to approve it (seed "mustinputremark"). */
	boolean mustRemark(JsonObject wf) {
		if (wf != null) {
			for (JsonElement e : sv.seed.getAsJsonArray("workflowtypes")) {
				if (s(wf, "typeid").equals(s(e.getAsJsonObject(), "id"))) {
					return "1".equals(s(e.getAsJsonObject(), "mustinputremark"));
				}
			}
		}
		return false;
	}

	/** The seed's workflow type of that id (its "groupid" is the WorkFlowType parent it is listed under), or null. */
	JsonObject workflowType(String id) {
		for (JsonElement e : sv.seed.getAsJsonArray("workflowtypes")) {
			if (id.equals(s(e.getAsJsonObject(), "id"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	String nodeName(JsonObject wf, int step) {
		JsonArray route = wf.getAsJsonArray("route");
		if (step < 0) {
			return "Create";
		}
		if (step >= route.size()) {
			return "Archive";
		}
		return "Approval " + (step + 1) + " (" + sv.userName(route.get(step).getAsString()) + ")";
	}

	JsonObject createWorkflow(String u, String typeid, String title, JsonObject fields) {
		JsonObject type = null;
		for (JsonElement e : sv.seed.getAsJsonArray("workflowtypes")) {
			if (typeid.equals(s(e.getAsJsonObject(), "id"))) {
				type = e.getAsJsonObject();
			}
		}
		if (type == null) {
			return null;
		}
		JsonArray route = new JsonArray();
		for (JsonElement r : type.getAsJsonArray("route")) {
			if (!u.equals(r.getAsString())) {
				route.add(r);
			}
		}
		if (route.size() == 0) {
			route.add(s(sv.user(u), "managerid"));
		}
		JsonObject wf = obj("id", sv.newId(), "typeid", typeid, "typename", s(type, "name"),
				"title", title.length() > 0 ? title : s(type, "name") + " - " + sv.userName(u), "creatorid", u,
				"createtime", now(DATETIME), "lastoperated", now(DATETIME), "status", "active",
				"route", route, "fields", fields, "logs", new JsonArray(), "readers", new JsonArray(), "handled", new JsonArray(),
				"attachments", new JsonArray());
		wf.addProperty("step", -1);
		sv.workflows.add(wf);
		act(wf, u, "submit", "");
		return wf;
	}

	/** The form page of a workflow with the functions the app's WebView bridges call. */
	String workflowHtml(JsonObject wf, String u, String action, String result) {
		boolean mine = wf != null && u.equals(operator(wf));
		String id = wf == null ? "" : s(wf, "id");
		StringBuilder body = new StringBuilder();
		JsonArray ops = new JsonArray();
		if (wf == null) {
			body.append("<h3>").append(esc(result.startsWith("true") ? "Done" : "Not available")).append("</h3>");
		} else {
			body.append("<h3 id=\"title\">").append(esc(s(wf, "title"))).append("</h3>");
			body.append("<table>");
			row(body, "Type", s(wf, "typename"));
			row(body, "Creator", sv.userName(s(wf, "creatorid")));
			row(body, "Created", s(wf, "createtime"));
			for (Map.Entry<String, JsonElement> f : wf.getAsJsonObject("fields").entrySet()) {
				row(body, f.getKey(), f.getValue().getAsString());
			}
			row(body, "Status", "archived".equals(s(wf, "status")) ? "Archived" : "Waiting for " + sv.userName(operator(wf)));
			body.append("</table>");
			if (mine) {
				ops.add(obj("name", "Approve", "callback", "doSubmit()", "type", "0"));
				ops.add(obj("name", "Return", "callback", "doReject()", "type", "3"));
			}
			sv.markRead(wf.getAsJsonArray("readers"), u);
		}
		return page(body.toString(), action, ops, id, result, "");
	}

	/** The page to create a workflow of a type; submitting it starts the workflow. */
	String createHtml(JsonObject type, String action, String result) {
		StringBuilder body = new StringBuilder();
		JsonArray ops = new JsonArray();
		if (type != null && result.length() == 0) {
			body.append("<h3>New: ").append(esc(s(type, "name"))).append("</h3>");
			body.append("<p>Title <input name=\"f_title\" form=\"wf\" value=\"\"></p>");
			for (JsonElement f : type.getAsJsonArray("fields")) {
				body.append("<p>").append(esc(f.getAsString())).append(" <input name=\"field_").append(esc(f.getAsString()))
						.append("\" form=\"wf\" value=\"\"></p>");
			}
			ops.add(obj("name", "Submit", "callback", "doSubmit()", "type", "0"));
		} else {
			body.append("<h3>").append(result.startsWith("true") ? "Submitted" : "Unknown workflow type").append("</h3>");
		}
		return page(body.toString(), action, ops, "", result, "");
	}

	private static void row(StringBuilder b, String k, String v) {
		b.append("<tr><th>").append(esc(k)).append("</th><td>").append(esc(v)).append("</td></tr>");
	}

	private String page(String body, String action, JsonArray ops, String id, String result, String phrases) {
		JsonArray attachments = new JsonArray();
		JsonObject wf = workflow(id);
		if (wf != null) {
			for (JsonElement f : wf.getAsJsonArray("attachments")) {
				Upload up = sv.files.get(f.getAsString());
				if (up != null) {
					attachments.add(obj("filetitle", up.name, "fileauthor", sv.userName(s(wf, "creatorid")), "filecreatetime",
							s(wf, "createtime"), "fileid", up.fileId, "filetype", "1",
							"fileurl", "/download.do?fileid=" + up.fileId + "&filename=" + URLEncoder.encode(up.name, StandardCharsets.UTF_8)));
				}
			}
		}
		StringBuilder p = new StringBuilder();
		p.append("<html><head><meta charset=\"utf-8\"><title>Workflow</title></head><body>");
		p.append(body);
		p.append("<form id=\"wf\" method=\"post\" action=\"").append(esc(action)).append("\">");
		p.append("<input type=\"hidden\" name=\"op\" value=\"\"><input type=\"hidden\" name=\"remark\" value=\"\">");
		p.append("<input type=\"hidden\" name=\"attachments\" value=\"\"></form>");
		p.append("<script>\n");
		p.append("var ops=").append(jsString(obj("operations", ops).toString())).append(";\n");
		p.append("var result=").append(jsString(result)).append(";\n");
		p.append("var files=").append(jsString(obj("fileattach", attachments).toString())).append(";\n");
		p.append("window.getOperationList=function(){return ops;};\n");
		p.append("window.hasOperation=function(){return ").append(ops.size() > 0 ? "'true'" : "'false'").append(";};\n");
		p.append("window.submitResult=function(){return result;};\n");
		p.append("window.getAllAttachmentsData=function(){return files;};\n");
		p.append("window.getRemarkUrl=function(n){return ").append(jsString("/mobile/plugin/1/RequestLogJson.jsp?requestid=" + id + "&pageindex="))
				.append("+((n||0)+1);};\n");
		p.append("window.getWfStatusUrl=function(){return ").append(jsString("/mobile/plugin/1/status/requestStatus.jsp?requestid=" + id)).append(";};\n");
		p.append("window.getWfStatusUrl4hv=function(){return ").append(jsString("/mobile/plugin/1/status/requestStatusJson.jsp?requestid=" + id)).append(";};\n");
		p.append("window.getWfPicUrl=function(){return ").append(jsString("/mobile/plugin/1/flowChart.jsp?requestid=" + id)).append(";};\n");
		p.append("window.isFormSignature=function(){return 'false';};\n");
		p.append("window.isMustInputRemark=function(){return ").append(mustRemark(wf) ? "'true'" : "'false'").append(";};\n");
		p.append("window.getLocateStatus=function(id){return '0';};\n");
		p.append("window.getWorkflowPhrases=function(){return ").append(jsString(phrases.length() > 0 ? phrases : phrases())).append(";};\n");
		p.append("window.getIsAnnexUpload=function(){return '1';};\n");
		p.append("window.getSignatureAppendfix=function(){return '0';};\n");
		p.append("window.getRemarkString=function(){return '';};\n");
		p.append("window.getCanShare=function(){return 'true';};\n");
		p.append("window.getRemarkLocation=function(v){return v;};\n");
		p.append("window.reloadData=function(){return '1';};\n");
		p.append("window.getFormSignatureCallback=function(){return '';};\n");
		p.append("window.setSign2Form=function(remark,hand,voice,x,pictures){var f=document.getElementById('wf');"
				+ "f.remark.value=remark||'';var a=[hand,voice,pictures].filter(function(v){return v;});f.attachments.value=a.join(',');return '';};\n");
		p.append("function go(op){var f=document.getElementById('wf');");
		if (mustRemark(wf)) {
			p.append("if(op=='submit'&&!f.remark.value){return 'emobile:Message:Please enter an opinion';}");
		}
		p.append("f.op.value=op;"
				+ "var fields=document.querySelectorAll('input[form=wf]');for(var i=0;i<fields.length;i++){var h=document.createElement('input');"
				+ "h.type='hidden';h.name=fields[i].name;h.value=fields[i].value;f.appendChild(h);}f.submit();return 'true';}\n");
		p.append("window.doSubmit=function(){return go('submit');};\n");
		p.append("window.doReject=function(){return go('reject');};\n");
		p.append("window.onSubmit=window.doSubmit;\n");
		p.append("window.onload=function(){location.href='emobile:attachmentsReadyMessage';};\n");
		p.append("</script></body></html>");
		return p.toString();
	}

	String phrases() {
		return new PluginApi(sv).phrases().toString();
	}

	/** Attaches uploads named in a signed form ("emobile:upload:KEY;name,...") to the workflow. */
	void attach(JsonObject wf, String refs) {
		for (String ref : splitList(refs)) {
			Upload up = sv.uploadByRef(ref.split(";")[0]);
			if (up != null && !contains(wf.getAsJsonArray("attachments"), up.fileId)) {
				wf.getAsJsonArray("attachments").add(up.fileId);
			}
		}
	}

	// ---------------------------------------------------------------- pages

	private Resp getpage(Req req, String u) {
		String module = req.get("module");
		String detailid = req.get("detailid");
		if ("1".equals(req.get("getCount"))) {
			return Resp.json(obj("count", String.valueOf(unread(u, module))));
		}
		JsonObject wf = detailid.length() > 0 ? workflow(detailid) : null;
		if (wf != null && (isFlowModule(module) || module.length() == 0 || "-1".equals(module))) {
			String result = "";
			String op = req.get("op");
			if ("submit".equals(op) || "reject".equals(op)) {
				boolean ok = act(wf, u, op, req.get("remark"));
				if (ok) {
					attach(wf, req.get("attachments"));
				}
				result = ok ? "true:" + ("submit".equals(op) ? "approved" : "returned")
						: u.equals(operator(wf)) ? "false:an opinion is required" : "false:not your turn";
			}
			String action = "client.do?method=getpage&module=" + module + "&scope=" + req.get("scope") + "&detailid=" + detailid
					+ "&sessionkey=" + sessionKey(req);
			return Resp.html(workflowHtml(wf, u, action, result));
		}
		if (("2".equals(module) || "3".equals(module)) && detailid.length() > 0) {
			JsonObject d = doc(detailid);
			if (d != null) {
				sv.markRead(d.getAsJsonArray("readers"), u);
				return Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(s(d, "docsubject")) + "</h3><p>"
						+ esc(sv.userName(s(d, "ownerid"))) + " " + esc(s(d, "doccreatedate")) + "</p>" + s(d, "content") + "</body></html>");
			}
		}
		if ("4".equals(module) && detailid.length() > 0) {
			for (JsonObject ev : sv.events) {
				if (detailid.equals(s(ev, "id"))) {
					return Resp.html("<html><body><h3>" + esc(s(ev, "title")) + "</h3><p>" + esc(s(ev, "startdate")) + " - "
							+ esc(s(ev, "enddate")) + "</p><p>" + esc(s(ev, "notes")) + "</p></body></html>");
				}
			}
		}
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(req.get("title")))
				.append("</title></head><body><h3>").append(esc(req.get("title"))).append("</h3><ul>");
		for (JsonObject r : plainList(u, module, "")) {
			b.append("<li><a href=\"client.do?method=getpage&module=").append(esc(module)).append("&scope=").append(esc(req.get("scope")))
					.append("&detailid=").append(esc(s(r, "id"))).append("&sessionkey=").append(esc(sessionKey(req))).append("\">")
					.append(esc(s(r, "subject"))).append("</a> ").append(esc(s(r, "time"))).append("</li>");
		}
		return Resp.html(b.append("</ul></body></html>").toString());
	}

	/** Rows {time,id,subject,isnew,description,image} of a module that has no list of its own. */
	private List<JsonObject> plainList(String u, String module, String keyword) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		if (isFlowModule(module)) {
			for (JsonObject wf : flowList(u, module)) {
				if (matches(s(wf, "title"), keyword)) {
					rows.add(workflowRow(wf, u, module));
				}
			}
		} else if ("4".equals(module)) {
			for (JsonObject ev : eventsOf(u)) {
				if (matches(s(ev, "title"), keyword)) {
					rows.add(obj("time", s(ev, "startdate"), "id", s(ev, "id"), "subject", s(ev, "title"), "isnew", "0",
							"description", s(ev, "notes"), "image", ""));
				}
			}
		} else {
			for (JsonObject d : sv.docs) {
				if ((module.equals(s(d, "module")) || !"3".equals(module) && !"2".equals(module)) && matches(s(d, "docsubject"), keyword)) {
					rows.add(obj("time", s(d, "doccreatedate") + " " + s(d, "doccreatetime"), "id", s(d, "docid"), "subject",
							s(d, "docsubject"), "isnew", contains(d.getAsJsonArray("readers"), u) ? "0" : "1",
							"description", sv.userName(s(d, "ownerid")), "image", s(d, "docimg")));
				}
			}
		}
		return rows;
	}

	// ---------------------------------------------------------------- getjson / postjson

	private Resp getjson(Req req, String u) {
		String module = req.get("module");
		String func = req.get("func");
		if ("getCount".equals(func)) {
			String n = String.valueOf(unread(u, module));
			return Resp.json(obj("count", n, "unread", n));
		}
		if ("4".equals(module)) {
			String who = req.get("selectUser").length() > 0 ? req.get("selectUser") : u;
			String from = req.get("fromdate");
			String to = req.get("enddate");
			JsonArray data = new JsonArray();
			for (JsonObject ev : eventsOf(who)) {
				if ((to.length() == 0 || s(ev, "startdate").compareTo(to) <= 0) && (from.length() == 0 || s(ev, "enddate").compareTo(from) >= 0)) {
					data.add(eventJson(ev, u));
				}
			}
			return Resp.json(obj("data", data));
		}
		return Resp.json(new PluginApi(sv).docList(req, u, module, func));
	}

	private Resp postjson(Req req, String u) {
		String module = req.get("module");
		String operation = req.get("operation");
		if ("docupload".equals(req.get("func"))) {
			Upload up = sv.uploadByRef(req.get("uploadID"));
			return Resp.json(up != null ? obj("docid", up.fileId) : error("no such upload", "404"));
		}
		if ("sendmsg".equals(req.get("msg")) || "msglist".equals(req.get("msg"))) {
			return Resp.json(chat(req, u));
		}
		if ("getList".equals(operation)) {
			return Resp.json(signList(req, u));
		}
		if ("17".equals(module) && "create".equals(operation)) {
			String[] ll = (req.get("latitudeLongitude") + ",").split(",");
			sv.signs.add(sign(u, ll[0], ll.length > 1 ? ll[1] : "", req.get("address"), req.get("remark"), req.get("attachmentIds"), "mobile_sign"));
			return Resp.json(obj("result", "1"));
		}
		if ("4".equals(module)) {
			return Resp.json(calendar(req, u, operation));
		}
		return Resp.json(error("unknown operation " + operation, "404"));
	}

	// ---------------------------------------------------------------- the pad shell's chat

	/**
	 * A room is a group's id, or a person's id for the talk of the two. sendmsg keeps a message (a
	 * picture's or voice's by its upload); msglist hands the reader the others' messages in the room
	 * not handed to them before, as the chat's rows read them.
	 */
	private JsonObject chat(Req req, String u) {
		String roomid = req.get("roomid");
		String room = !sv.users.containsKey(roomid) ? roomid : u.compareTo(roomid) < 0 ? u + "|" + roomid : roomid + "|" + u;
		if ("sendmsg".equals(req.get("msg"))) {
			String type = "image".equals(req.get("msgType")) ? "1" : "voice".equals(req.get("msgType")) ? "2" : "0";
			Upload up = sv.uploadByRef(req.get("uploadID"));
			if (!"0".equals(type) && up == null) {
				return obj("result", "0", "error", "no such upload");
			}
			sv.chatMessages.add(obj("id", sv.newId(), "room", room, "sender", u, "type", type, "time", now(DATETIME),
					"content", up != null ? up.fileId : req.get("content"), "readers", new JsonArray()));
			return obj("result", "1");
		}
		JsonArray list = new JsonArray();
		// a voice plays from its address; a picture comes from downloadpic by its file id
		String download = "http://" + req.host + req.path.replace("client.do", "download.do") + "?fileid=";
		for (JsonObject m : sv.chatMessages) {
			JsonArray readers = m.getAsJsonArray("readers");
			if (room.equals(s(m, "room")) && !u.equals(s(m, "sender")) && !contains(readers, u)) {
				sv.markRead(readers, u);
				String c = s(m, "content");
				list.add(obj("uuid", s(m, "id"), "create_date", s(m, "time"), "content_type", s(m, "type"),
						"content", "2".equals(s(m, "type")) ? download + c : c, "content_big_img", c, "create_type", "0", "send_status", "0"));
			}
		}
		return obj("list", list);
	}

	// ---------------------------------------------------------------- calendar

	List<JsonObject> eventsOf(String u) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject ev : sv.events) {
			if (u.equals(s(ev, "creatorid")) || splitList(s(ev, "touser")).contains(u)) {
				out.add(ev);
			}
		}
		return out;
	}

	private JsonObject eventJson(JsonObject ev, String u) {
		JsonObject o = ev.deepCopy();
		boolean open = !"1".equals(s(ev, "status"));
		o.addProperty("creator", sv.userName(s(ev, "creatorid")));
		o.addProperty("canFinish", open ? "1" : "0");
		o.addProperty("canEdit", open && u.equals(s(ev, "creatorid")) ? "1" : "0");
		return o;
	}

	private JsonObject calendar(Req req, String u, String operation) {
		String id = req.get("detailid");
		JsonObject ev = null;
		for (JsonObject e : sv.events) {
			if (id.equals(s(e, "id"))) {
				ev = e;
			}
		}
		if ("create".equals(operation)) {
			ev = obj("id", sv.newId(), "creatorid", u, "createdate", now(DATETIME), "status", "0");
			sv.events.add(ev);
		} else if (ev == null) {
			return obj("result", "0", "error", "no such event");
		}
		if ("del".equals(operation)) {
			if (!u.equals(s(ev, "creatorid"))) {
				return obj("result", "0", "error", "only the creator may delete");
			}
			sv.events.remove(ev);
			return obj("result", "1");
		}
		if ("over".equals(operation)) {
			ev.addProperty("status", "1");
			return obj("result", "1");
		}
		if ("edit".equals(operation) && !u.equals(s(ev, "creatorid"))) {
			return obj("result", "0", "error", "only the creator may edit");
		}
		String[] keys = {"title", "notes", "startdate", "enddate", "urgentlevel", "touser", "scheduletype", "alarmstart", "alarmend"};
		for (String k : keys) {
			ev.addProperty(k, req.get(k));
		}
		ev.addProperty("alarmtype", req.get("alarmway"));
		ev.addProperty("alarmway", req.get("alarmway"));
		for (String invitee : splitList(req.get("touser"))) {
			if (!invitee.equals(u)) {
				sv.push(invitee, "Calendar: " + req.get("title"), "module=4&detailid=" + s(ev, "id"));
			}
		}
		return obj("result", "1", "detailid", s(ev, "id"), "data", eventJson(ev, u));
	}

	// ---------------------------------------------------------------- sign-in and check-in

	JsonObject sign(String u, String lat, String lng, String address, String remark, String attachments, String type) {
		return obj("id", sv.newId(), "userid", u, "operateDate", now(DATE), "operateTime", now(TIME), "latitude", lat,
				"longitude", lng, "address", address, "remark", remark, "attachmentIds", attachments,
				"operateType", obj("type", type, "name", type));
	}

	private JsonObject signList(Req req, String u) {
		List<String> who = splitList(req.get("operaterId"));
		if (who.isEmpty()) {
			who.add(u);
		}
		String from = cut(req.get("beginQueryDate"));
		String to = cut(req.get("endQueryDate"));
		String type = req.get("signType");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (int i = sv.signs.size() - 1; i >= 0; i--) {
			JsonObject sg = sv.signs.get(i);
			String date = s(sg, "operateDate");
			boolean mobile = "mobile_sign".equals(s(sg.getAsJsonObject("operateType"), "type"));
			if (who.contains(s(sg, "userid")) && (from.length() == 0 || date.compareTo(from) >= 0)
					&& (to.length() == 0 || date.compareTo(to) <= 0)
					&& (type.length() == 0 || "0".equals(type) || "1".equals(type) == mobile)) {
				JsonObject row = sg.deepCopy();
				row.addProperty("username", sv.userName(s(sg, "userid")));
				rows.add(row);
			}
		}
		return page(rows, req);
	}

	private static String cut(String date) {
		return date.length() > 10 ? date.substring(0, 10) : date;
	}

	private Resp checkin(Req req, String u) {
		String key = u + "@" + now(DATE);
		boolean in = "in".equals(sv.checkins.get(key));
		String type = req.get("type");
		if ("checkin".equals(type) || "checkout".equals(type)) {
			boolean checkin = "checkin".equals(type);
			if (checkin == in) {
				return Resp.json(obj("result", "fail", "error", checkin ? "Already checked in" : "Not checked in"));
			}
			sv.checkins.put(key, checkin ? "in" : "out");
			String[] ll = (req.get("latlng") + ",").split(",");
			sv.signs.add(sign(u, ll[0], ll.length > 1 ? ll[1] : "", req.get("addr"), "", "", type));
			return Resp.json(obj("result", "success", "msg", (checkin ? "Checked in at " : "Checked out at ") + now("HH:mm")));
		}
		JsonObject status = obj("isEnableCheckin", "1", "isCheckin", in ? "1" : "0");
		if ("getStatus".equals(type)) {
			// the check-in page's two buttons: the one to press next is enabled, a done one shows its time
			JsonArray buttons = new JsonArray();
			buttons.add(signButton(u, "signOn", "09:00", !in && !"out".equals(sv.checkins.get(key)), "checkin"));
			buttons.add(signButton(u, "signOff", "18:00", in, "checkout"));
			status.add("signbtns", buttons);
		}
		return Resp.json(status);
	}

	private JsonObject signButton(String u, String type, String time, boolean enabled, String signType) {
		JsonObject button = obj("type", type, "time", time, "isEnable", String.valueOf(enabled));
		for (JsonObject sg : sv.signs) {
			if (u.equals(s(sg, "userid")) && now(DATE).equals(s(sg, "operateDate"))
					&& signType.equals(s(sg.getAsJsonObject("operateType"), "type"))) {
				button.add("detail", obj("signTime", s(sg, "operateTime")));
			}
		}
		return button;
	}

	// ---------------------------------------------------------------- uploads

	private Resp upload(Req req, String u, boolean face) {
		Upload part = req.parts.get(face ? "file" : "uploadFile");
		if (part == null && !req.parts.isEmpty()) {
			part = req.parts.values().iterator().next();
		}
		if (part == null) {
			return Resp.json(error("no file", "404"));
		}
		String name = req.get("uploadFileName");
		try {
			name = java.net.URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			// keep it as sent
		}
		Upload up = sv.store(req.get("uploadKey"), name.length() > 0 ? name : part.name,
				req.get("uploadContentType").length() > 0 ? req.get("uploadContentType") : part.type, part.data);
		if (face) {
			sv.uploads.put("face:" + u, up);
			return Resp.json(obj("result", obj("status", "1"), "uploadKey", up.key));
		}
		JsonArray a = new JsonArray();
		a.add(obj("uploadKey", up.key, "fileName", up.name, "fileid", up.fileId));
		return Resp.json(obj("upload", a, "result", "1"));
	}

	// ---------------------------------------------------------------- HR sync

	private Resp syncData(Req req, String u) {
		String type = req.get("type");
		if ("getBlackWorkFlow".equals(type)) {
			JsonArray ids = new JsonArray();
			for (String id : splitList(sv.blackWorkflows.get(u))) {
				ids.add(id);
			}
			return Resp.json(obj("data", ids));
		}
		if ("setBlackWorkFlow".equals(type)) {
			sv.blackWorkflows.put(u, req.get("workflow"));
			return Resp.json(obj("result", "1"));
		}
		if (type.length() > 0) {
			List<JsonObject> rows = sv.hrRows.get(type);
			if (rows == null) {
				return Resp.json(error("unknown table " + type, "404"));
			}
			long since = parseLong(req.get("timestamp"), -1);
			long now = System.currentTimeMillis();
			JsonArray data = new JsonArray();
			for (JsonObject row : rows) {
				if (since < 0 || sv.hrTimes.get(row) > since) {
					data.add(row);
				}
			}
			return Resp.json(obj("timestamp", String.valueOf(now), "data", data));
		}
		List<String> tables = req.all("tablename");
		List<String> stamps = req.all("timestamp");
		if (tables.isEmpty()) {
			tables = new ArrayList<String>(sv.hrRows.keySet());
		}
		JsonArray data = new JsonArray();
		for (int i = 0; i < tables.size(); i++) {
			long since = i < stamps.size() ? parseLong(stamps.get(i), 0) : 0;
			boolean changed = false;
			List<JsonObject> rows = sv.hrRows.get(tables.get(i));
			if (rows != null) {
				for (JsonObject row : rows) {
					changed |= sv.hrTimes.get(row) > since;
				}
			}
			data.add(obj("tablename", tables.get(i), "hasSync", changed ? "1" : "0"));
		}
		return Resp.json(obj("data", data));
	}

	// ---------------------------------------------------------------- shared

	List<String> groupBook(String u) {
		List<String> book = sv.groupBooks.get(u);
		if (book == null) {
			book = new ArrayList<String>();
			sv.groupBooks.put(u, book);
		}
		return book;
	}

	JsonObject doc(String id) {
		for (JsonObject d : sv.docs) {
			if (id.equals(s(d, "docid"))) {
				return d;
			}
		}
		return null;
	}

	static boolean matches(String text, String keyword) {
		return keyword == null || keyword.trim().length() == 0 || text.toLowerCase().contains(keyword.trim().toLowerCase());
	}

	/** One page of rows with the paging fields the lists read (pageindex starts at 1). */
	static JsonObject page(List<JsonObject> rows, Req req) {
		int size = (int) parseLong(req.get("pagesize"), 10);
		if (size <= 0) {
			size = 10;
		}
		int index = (int) Math.max(1, parseLong(req.get("pageindex"), 1));
		int count = rows.size();
		int pages = Math.max(1, (count + size - 1) / size);
		List<JsonObject> part = new ArrayList<JsonObject>();
		for (int i = (index - 1) * size; i < Math.min(count, index * size); i++) {
			part.add(rows.get(i));
		}
		return obj("count", String.valueOf(count), "pageindex", String.valueOf(index), "pagesize", String.valueOf(size),
				"ishavepre", index > 1 ? "1" : "0", "ishavenext", index < pages ? "1" : "0", "pagecount", String.valueOf(pages),
				"list", array(part));
	}
}
