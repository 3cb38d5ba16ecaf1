/*
 * Stand-in for the company server's "/mobile/plugin/..." pages (part of server.StandInServer):
 * workflow creation, logs, status and batch approval (1/...), documents with replies, praise and
 * favourites (2/...), work blogs (11/..., blog/...), dings, Rong group helpers, social
 * operations and a few plain HTML detail pages.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import server.StandInServer.Req;
import server.StandInServer.Resp;
import server.StandInServer.Upload;

import static server.StandInServer.array;
import static server.StandInServer.contains;
import static server.StandInServer.error;
import static server.StandInServer.esc;
import static server.StandInServer.now;
import static server.StandInServer.obj;
import static server.StandInServer.parseLong;
import static server.StandInServer.s;
import static server.StandInServer.splitList;

class PluginApi {

	final StandInServer sv;
	final ClientApi api;

	PluginApi(StandInServer sv) {
		this.sv = sv;
		this.api = new ClientApi(sv);
	}

	Resp handle(Req req, String page) throws Exception {
		String u = sv.sessionUser(req);
		if (u == null && page.startsWith("1/flowChart.jsp")) {
			// the app fetches a form's chart without its session (getAndGetJsonWithNoSession)
			return workflow(req, "", page.substring(2));
		}
		if (u == null) {
			if (page.startsWith("2/view.jsp") || page.startsWith("blog/") || page.startsWith("5/")) {
				return Resp.text(error(StandInServer.SESSION_LOST, "005").toString());
			}
			return Resp.json(error(StandInServer.SESSION_LOST, "005"));
		}
		if (page.startsWith("1/")) {
			return workflow(req, u, page.substring(2));
		}
		if (page.startsWith("2/")) {
			return document(req, u, page.substring(2));
		}
		if (page.startsWith("11/BlogOperation.jsp")) {
			return Resp.json(blog(req, u));
		}
		if (page.startsWith("11/BlogViewContent.jsp") || page.startsWith("blog/")) {
			return blogPage(req);
		}
		if (page.startsWith("ding/postjson.jsp")) {
			return Resp.json(ding(req, u));
		}
		if (page.startsWith("rong/postjson.jsp")) {
			return Resp.json(rongGroup(req, u));
		}
		if (page.startsWith("social/")) {
			return social(req, u, page.substring(7));
		}
		if (page.startsWith("login/QCLoginManagerOperation.jsp")) {
			// a PC's QR login key logs in the session's user who scans it first; another user's scan fails
			String key = req.get("loginkey");
			String owner = key.length() > 0 ? sv.qrLogins.putIfAbsent(key, u) : null;
			return Resp.text(key.length() > 0 && (owner == null || owner.equals(u)) ? "1" : "0");
		}
		if (page.startsWith("SetUser.jsp")) {
			sv.user(u).addProperty("belongtoshow", req.get("belongtoshow"));
			return Resp.json(obj("success", "true"));
		}
		if (page.startsWith("syncData.jsp")) {
			Upload up = sv.uploadByRef(req.get("uploaddata"));
			if (up == null) {
				return Resp.json(error("no such upload", "404"));
			}
			sv.avatars.put(u, "/downloadpic.do?fileid=" + up.fileId);
			sv.hrChanged("HrmResource", "ID", u, sv.hrmResource(sv.user(u)));
			return Resp.json(obj("result", "1", "headerpic", sv.headpic(u)));
		}
		return Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(page) + "</h3><p>"
				+ esc(req.params.toString()) + "</p></body></html>");
	}

	// ---------------------------------------------------------------- workflow pages (1/...)

	private Resp workflow(Req req, String u, String page) {
		if (page.startsWith("createwfdata.jsp") || page.startsWith("createlist.jsp")) {
			JsonObject out = new JsonObject();
			for (JsonElement e : sv.seed.getAsJsonArray("workflowtypes")) {
				JsonObject t = e.getAsJsonObject();
				if (!ClientApi.matches(s(t, "name") + s(t, "typename"), req.get("keyword"))) {
					continue;
				}
				if (!out.has(s(t, "groupid"))) {
					out.add(s(t, "groupid"), new JsonArray());
				}
				out.getAsJsonArray(s(t, "groupid")).add(obj("id", s(t, "id"), "name", s(t, "name"), "typename", s(t, "typename"),
						"url", "/mobile/plugin/1/view.jsp?workflowid=" + s(t, "id")));
			}
			return Resp.json(out);
		}
		if (page.startsWith("view.jsp") || page.startsWith("client.jsp")) {
			JsonObject type = null;
			for (JsonElement e : sv.seed.getAsJsonArray("workflowtypes")) {
				if (req.get("workflowid").equals(s(e.getAsJsonObject(), "id"))) {
					type = e.getAsJsonObject();
				}
			}
			String result = "";
			if (type != null && "submit".equals(req.get("op"))) {
				JsonObject fields = new JsonObject();
				for (Map.Entry<String, List<String>> p : req.params.entrySet()) {
					if (p.getKey().startsWith("field_")) {
						fields.addProperty(p.getKey().substring(6), p.getValue().get(0));
					}
				}
				JsonObject wf = api.createWorkflow(u, s(type, "id"), req.get("f_title"), fields);
				if (wf != null) {
					api.attach(wf, req.get("attachments"));
				}
				result = wf != null ? "true:created" : "false:unknown type";
			}
			return Resp.html(api.createHtml(type, "client.jsp?workflowid=" + esc(req.get("workflowid")), result));
		}
		if (page.startsWith("RequestLogJson.jsp")) {
			JsonObject wf = api.workflow(req.get("requestid"));
			List<JsonObject> logs = new ArrayList<JsonObject>();
			if (wf != null) {
				for (int i = wf.getAsJsonArray("logs").size() - 1; i >= 0; i--) {
					logs.add(wf.getAsJsonArray("logs").get(i).getAsJsonObject());
				}
			}
			JsonObject p = ClientApi.page(logs, req);
			p.add("logs", p.remove("list"));
			return Resp.json(p);
		}
		if (page.startsWith("status/requestStatusJson.jsp")) {
			return Resp.json(processState(api.workflow(req.get("requestid"))));
		}
		if (page.startsWith("status/requestStatus.jsp")) {
			JsonObject wf = api.workflow(req.get("requestid"));
			StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table>");
			if (wf != null) {
				JsonArray route = wf.getAsJsonArray("route");
				int step = wf.get("step").getAsInt();
				for (int i = 0; i < route.size(); i++) {
					String state = "archived".equals(s(wf, "status")) || i < step ? "done" : i == step ? "current" : "waiting";
					b.append("<tr><td>").append(esc(api.nodeName(wf, i))).append("</td><td style=\"color:")
							.append("done".equals(state) ? "green" : "current".equals(state) ? "red" : "gray").append("\">")
							.append(state).append("</td></tr>");
				}
			}
			return Resp.html(b.append("</table></body></html>").toString());
		}
		if (page.startsWith("flowChart.jsp")) {
			// nodes left to right: create, each approval, archive; the current node names its operator, the
			// names parted by spaces as the chart splits them (a space within a name is a no-break space)
			JsonObject wf = api.workflow(req.get("requestid"));
			JsonArray nodes = new JsonArray();
			JsonArray lines = new JsonArray();
			int n = wf == null ? -1 : wf.getAsJsonArray("route").size();
			int step = wf == null || "archived".equals(s(wf, "status")) ? n : wf.get("step").getAsInt();
			for (int i = -1; wf != null && i <= n; i++) {
				int x = 20 + (i + 1) * 130;
				String operator = i == step && i < n ? sv.userName(ClientApi.operator(wf)).replace(' ', '\u00a0') : "";
				nodes.add(obj("nodeName", api.nodeName(wf, i), "x", x, "y", 40, "width", 110, "height", 40,
						"nodeType", i < 0 ? "0" : i == n ? "3" : "1", "operatorName", operator, "operatorNames", operator,
						"viewOperatorNames", "", "notOperatorNames", "", "operatortType", "0", "imgName", ""));
				if (i < n) {
					lines.add(obj("points", (x + 110) + "," + 60 + "," + (x + 130) + "," + 60, "newPoints", "",
							"ispass", i < step ? "1" : "0"));
				}
			}
			return Resp.json(obj("maxWidth", 20 + (n + 2) * 130, "maxHeight", 120, "nodes", nodes, "lines", lines, "groups", new JsonArray()));
		}
		if (page.startsWith("list/RequestListOperation.jsp")) {
			int done = 0;
			for (String id : splitList(req.get("multiSubIds"))) {
				if (api.act(api.workflow(id), u, "submit", req.get("remark"))) {
					done++;
				}
			}
			return Resp.json(obj("result", done > 0 ? "1" : "0", "count", String.valueOf(done)));
		}
		if (page.startsWith("list/PhraseJson.jsp")) {
			return Resp.json(phrases());
		}
		if (page.startsWith("status/requestOperationStatus.jsp")) {
			JsonArray out = new JsonArray();
			for (String id : splitList(req.get("requestids"))) {
				JsonObject wf = api.workflow(id);
				if (wf == null) {
					continue;
				}
				String level = "archived".equals(s(wf, "status")) ? "3" : u.equals(ClientApi.operator(wf)) ? "0" : "-1";
				out.add(obj("requestid", id, "operatelevel", level, "currentnodeid", s(wf, "step"), "issuccess", "true"));
			}
			return Resp.json(out);
		}
		return Resp.html("<html><body><h3>" + esc(page) + "</h3></body></html>");
	}

	/** Who took part in each node of a workflow: submitted, waiting, viewed and not viewed. */
	private JsonObject processState(JsonObject wf) {
		JsonArray all = new JsonArray();
		JsonArray submit = new JsonArray();
		JsonArray nosubmit = new JsonArray();
		JsonArray view = new JsonArray();
		JsonArray noview = new JsonArray();
		int[] counts = new int[5];
		if (wf != null) {
			JsonArray route = wf.getAsJsonArray("route");
			int step = "archived".equals(s(wf, "status")) ? route.size() : wf.get("step").getAsInt();
			for (int i = -1; i < route.size(); i++) {
				String who = i < 0 ? s(wf, "creatorid") : route.get(i).getAsString();
				boolean done = i < step;
				boolean seen = done || contains(wf.getAsJsonArray("readers"), who);
				JsonArray people = new JsonArray();
				people.add(obj("operatortype", "0", "operatorid", who, "operator", sv.userName(who), "operatedate", done ? s(wf, "lastoperated") : "",
						"reveivedate", s(wf, "createtime"), "intervel", "", "statuscode", done ? "2" : seen ? "1" : "0"));
				JsonObject node = obj("nodeid", String.valueOf(i), "nodename", api.nodeName(wf, i), "listcount", "1", "list", people);
				all.add(node);
				(done ? submit : nosubmit).add(node);
				(seen ? view : noview).add(node);
				counts[0]++;
				counts[done ? 1 : 2]++;
				counts[seen ? 3 : 4]++;
			}
		}
		return obj("all", all, "submit", submit, "nosubmit", nosubmit, "view", view, "noview", noview,
				"allcount", counts[0], "submitcount", counts[1], "nosubmitcount", counts[2], "viewcount", counts[3], "noviewcount", counts[4]);
	}

	JsonObject phrases() {
		JsonArray a = new JsonArray();
		for (JsonElement e : sv.seed.getAsJsonArray("phrases")) {
			a.add(obj("name", e.getAsString(), "value", e.getAsString()));
		}
		return obj("phrases", a);
	}

	// ---------------------------------------------------------------- documents (2/...)

	private JsonObject docItem(JsonObject d, String u) {
		String owner = s(d, "ownerid");
		JsonObject o = sv.user(owner);
		return obj("docid", s(d, "docid"), "docsubject", s(d, "docsubject"), "doccreatedate", s(d, "doccreatedate") + " " + s(d, "doccreatetime"),
				"owner", s(o, "name"), "ownerid", owner, "ownerloginid", s(o, "loginid"), "ownermobile", s(o, "mobile"),
				"isnew", contains(d.getAsJsonArray("readers"), u) ? "0" : "1", "docimg", s(d, "docimg"), "summary", s(d, "summary"),
				"docstatus", "Published", "docstatusid", "1", "doctype", "1");
	}

	/** getjson lists of module 2/3: columns, a column's home, favourites and search. */
	JsonObject docList(Req req, String u, String module, String func) {
		if ("getcolumn".equals(func)) {
			return obj("list", sv.seed.getAsJsonArray("doccolumns"));
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		List<JsonObject> images = new ArrayList<JsonObject>();
		String column = req.get("columnid");
		for (int i = sv.docs.size() - 1; i >= 0; i--) {
			JsonObject d = sv.docs.get(i);
			boolean in;
			if ("favorite".equals(func)) {
				in = contains(d.getAsJsonArray("favourites"), u);
			} else if ("search".equals(func)) {
				in = (req.get("createrid").length() == 0 || req.get("createrid").equals(s(d, "ownerid")))
						&& (req.get("ownerid").length() == 0 || req.get("ownerid").equals(s(d, "ownerid")))
						&& (req.get("startdate").length() == 0 || s(d, "doccreatedate").compareTo(req.get("startdate")) >= 0)
						&& (req.get("enddate").length() == 0 || s(d, "doccreatedate").compareTo(req.get("enddate")) <= 0);
			} else {
				in = column.length() == 0 || "-4".equals(column) || column.equals(s(d, "columnid"));
			}
			if (in && (module.length() == 0 || module.equals(s(d, "module"))) && ClientApi.matches(s(d, "docsubject"), req.get("docsubject"))) {
				rows.add(docItem(d, u));
				if (s(d, "docimg").length() > 0) {
					images.add(obj("docid", s(d, "docid"), "docimg", s(d, "docimg"), "docsubject", s(d, "docsubject")));
				}
			}
		}
		JsonObject p = ClientApi.page(rows, req);
		p.addProperty("result", "success");
		p.add("imglist", array(images));
		return p;
	}

	private Resp document(Req req, String u, String page) {
		String id = req.get("documentid");
		JsonObject d = api.doc(id);
		if (page.startsWith("getDocJSON.jsp") || page.startsWith("reply/getDocReplyJSONForData.jsp") && "doc".equals(req.get("operation"))) {
			if (d == null) {
				return Resp.json(obj("result", "error", "error", "no such document"));
			}
			sv.markRead(d.getAsJsonArray("readers"), u);
			d.addProperty("readcount", String.valueOf(parseLong(s(d, "readcount"), 0) + 1));
			return Resp.json(docDetail(d, u));
		}
		if (page.startsWith("getDocReplyJSON.jsp")) {
			JsonArray doc = new JsonArray();
			if (d != null) {
				doc.add(threadNode(id, s(d, "ownerid"), s(d, "doccreatedate"), s(d, "doccreatetime"), s(d, "docsubject"),
						contains(d.getAsJsonArray("favourites"), u)));
			}
			return Resp.json(doc);
		}
		if (page.startsWith("reply/getDocReplyJSONForData.jsp")) {
			return Resp.json(replies(req, u, id, parseLong(req.get("lastReplyid"), Long.MAX_VALUE)));
		}
		if (page.startsWith("operDocJSON.jsp")) {
			String op = req.get("operation");
			if ("createdoc".equals(op)) {
				if (req.get("replydocid").length() == 0) {
					return Resp.json(createDoc(req, u));
				}
				return Resp.json(saveReply(req, u, req.get("replydocid"), req.get("replydocid")));
			}
			if (d == null) {
				return Resp.json(obj("result", "error", "error", "no such document"));
			}
			JsonArray fav = d.getAsJsonArray("favourites");
			if ("docollect".equals(op)) {
				sv.markRead(fav, u);
			} else if ("undocollect".equals(op)) {
				fav.remove(new JsonPrimitive(u));
			} else if ("deletedoc".equals(op)) {
				if (!u.equals(s(d, "ownerid"))) {
					return Resp.json(obj("result", "error", "error", "only the owner may delete"));
				}
				sv.docs.remove(d);
			}
			return Resp.json(obj("result", "success"));
		}
		if (page.startsWith("reply/operDocReplyJSON.jsp")) {
			String op = req.get("operation");
			if ("saveReply".equals(op)) {
				JsonObject saved = saveReply(req, u, id, req.get("replyid"));
				if ("1".equals(req.get("replytype")) && "success".equals(s(saved, "result"))) {
					// a reply to a comment that had none: the client reloads the reply list from this answer
					return Resp.json(replies(req, u, id, Long.MAX_VALUE));
				}
				return Resp.json(saved);
			}
			JsonObject target = "0".equals(req.get("replytype")) || req.get("replyid").equals(id) ? d : reply(req.get("replyid"));
			if (target == null) {
				return Resp.json(obj("result", "error", "error", "nothing to praise"));
			}
			JsonArray praises = target.getAsJsonArray("praises");
			if ("praise".equals(op)) {
				sv.markRead(praises, u);
			} else if ("unpraise".equals(op)) {
				praises.remove(new JsonPrimitive(u));
			}
			return Resp.json(obj("result", "success"));
		}
		if (page.startsWith("getCategoryTreeJSON.jsp")) {
			String parent = req.get("parentid").length() == 0 ? "0" : req.get("parentid");
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonElement e : sv.seed.getAsJsonArray("doccategories")) {
				JsonObject c = e.getAsJsonObject();
				if (parent.equals(s(c, "parentid")) && ClientApi.matches(s(c, "categoryname"), req.get("categoryname"))) {
					int all = 0;
					int unread = 0;
					for (JsonObject doc : sv.docs) {
						if (s(c, "id").equals(s(doc, "categoryid"))) {
							all++;
							unread += contains(doc.getAsJsonArray("readers"), u) ? 0 : 1;
						}
					}
					rows.add(obj("showtype", "1", "id", s(c, "id"), "categoryname", s(c, "categoryname"), "docall", String.valueOf(all),
							"docnew", String.valueOf(unread), "cancreate", "true"));
				}
			}
			for (JsonObject doc : sv.docs) {
				if (parent.equals(s(doc, "categoryid")) && ClientApi.matches(s(doc, "docsubject"), req.get("categoryname"))) {
					JsonObject item = docItem(doc, u);
					item.addProperty("showtype", "0");
					rows.add(item);
				}
			}
			JsonObject p = ClientApi.page(rows, req);
			p.addProperty("result", "success");
			return Resp.json(p);
		}
		if (page.startsWith("imageFileUpload.jsp")) {
			Upload up = sv.uploadByRef(req.get("uploaddata"));
			if (up == null && req.get("imagefileid").length() > 0) {
				up = sv.files.get(req.get("imagefileid"));
			}
			if (up == null) {
				return Resp.json(obj("result", "error", "error", "no such upload"));
			}
			return Resp.json(obj("result", "success", "imagefileid", up.fileId, "docid", up.fileId));
		}
		if (page.startsWith("view.jsp") || page.startsWith("client.jsp")) {
			Upload up = sv.files.get(req.get("fileid"));
			if (up != null) {
				return Resp.html("<html><body><a href=\"/download.do?fileid=" + up.fileId + "\">" + esc(up.name) + "</a></body></html>");
			}
			if (d != null) {
				return Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(s(d, "docsubject")) + "</h3>"
						+ s(d, "content") + "</body></html>");
			}
		}
		return Resp.json(obj("result", "error", "error", "unknown page " + page));
	}

	private JsonObject praiseInfo(JsonObject target, String u) {
		JsonArray users = new JsonArray();
		for (JsonElement p : target.getAsJsonArray("praises")) {
			users.add(obj("userid", p.getAsString(), "username", sv.userName(p.getAsString())));
		}
		return obj("isPraise", contains(target.getAsJsonArray("praises"), u) ? "1" : "0", "users", users);
	}

	private JsonObject docDetail(JsonObject d, String u) {
		String owner = s(d, "ownerid");
		JsonArray attachments = new JsonArray();
		for (JsonElement f : d.getAsJsonArray("attachments")) {
			Upload up = sv.files.get(f.getAsString());
			if (up != null) {
				attachments.add(obj("imagefileid", up.fileId, "imagefilename", up.name, "imagefilesize", String.valueOf(up.data.length),
						"docfiletype", up.name.contains(".") ? up.name.substring(up.name.lastIndexOf('.') + 1) : ""));
			}
		}
		return obj("result", "success", "documentid", s(d, "docid"), "docsubject", s(d, "docsubject"),
				"isfavourite", contains(d.getAsJsonArray("favourites"), u) ? "true" : "false", "canreply", "true",
				"viewurl", "/mobile/plugin/2/view.jsp?documentid=" + s(d, "docid"),
				"contenturl", "/mobile/plugin/2/view.jsp?documentid=" + s(d, "docid"),
				"doccreatername", sv.userName(owner), "doccreatedate", s(d, "doccreatedate"), "doccreatetime", s(d, "doccreatetime"),
				"doclastmoddate", s(d, "doccreatedate"), "doclastmodtime", s(d, "doccreatetime"), "doclastmodusername", sv.userName(owner),
				"ownerid", owner, "ownername", sv.userName(owner), "ownerurl", sv.headpic(owner), "readcount", s(d, "readcount"),
				"replaydoccount", replyCount(s(d, "docid")), "allparentname", categoryName(s(d, "categoryid")),
				"contentlist", new JsonArray(), "attachmentlist", attachments, "candel", u.equals(owner) ? "true" : "false",
				"praiseInfo", praiseInfo(d, u), "userid", u);
	}

	private String replyCount(String docid) {
		int replies = 0;
		for (JsonObject r : sv.docReplies) {
			replies += docid.equals(s(r, "docid")) ? 1 : 0;
		}
		return String.valueOf(replies);
	}

	private String categoryName(String id) {
		for (JsonElement e : sv.seed.getAsJsonArray("doccategories")) {
			if (id.equals(s(e.getAsJsonObject(), "id"))) {
				return s(e.getAsJsonObject(), "categoryname");
			}
		}
		return "";
	}

	private JsonObject reply(String id) {
		for (JsonObject r : sv.docReplies) {
			if (id.equals(s(r, "id"))) {
				return r;
			}
		}
		return null;
	}

	/** Replies of a document, newest first, after lastReplyid; moreReply lists a reply's children. */
	private JsonArray replies(Req req, String u, String docid, long last) {
		String main = "moreReply".equals(req.get("operation")) ? req.get("replymainid") : "";
		if (last <= 0) {
			last = Long.MAX_VALUE;
		}
		int size = (int) parseLong(req.get("pageSize"), 20);
		JsonArray out = new JsonArray();
		for (int i = sv.docReplies.size() - 1; i >= 0 && out.size() < size; i--) {
			JsonObject r = sv.docReplies.get(i);
			if (!docid.equals(s(r, "docid")) || !main.equals(s(r, "replymainid")) || parseLong(s(r, "id"), 0) >= last) {
				continue;
			}
			out.add(replyEntry(r, u));
		}
		return out;
	}

	/** A reply as the reply list (and the answer to a saved reply) gives it: replytype 2 answers a reply, 1 the document. */
	private JsonObject replyEntry(JsonObject r, String u) {
		String owner = s(r, "ownerid");
		JsonArray imgs = new JsonArray();
		for (String f : splitList(s(r, "imagefileids"))) {
			imgs.add(obj("imagefileid", f, "url", "/downloadpic.do?fileid=" + f));
		}
		return obj("documentid", s(r, "id"), "ownerid", owner, "ownerurl", sv.headpic(owner), "ownername", sv.userName(owner),
				"doccreatedate", s(r, "date"), "doccreatetime", s(r, "time"), "docsubject", s(r, "content"),
				"isfavourite", "false", "canread", "true", "canreply", "true", "isHave", "false",
				"replytype", s(r, "replymainid").length() > 0 ? "2" : "1", "rownername", sv.userName(s(r, "rownerid")),
				"replymainid", s(r, "replymainid"), "isPraise", contains(r.getAsJsonArray("praises"), u) ? "1" : "0",
				"praiseInfo", praiseInfo(r, u), "aboutImgs", imgs);
	}

	/** A document or reply as getDocReplyJSON.jsp nests them: its children are the replies that answer it. */
	private JsonObject threadNode(String id, String owner, String date, String time, String subject, boolean favourite) {
		JsonArray children = new JsonArray();
		for (JsonObject r : sv.docReplies) {
			if (id.equals(s(r, "replyto"))) {
				children.add(threadNode(s(r, "id"), s(r, "ownerid"), s(r, "date"), s(r, "time"), s(r, "content"), false));
			}
		}
		return obj("documentid", id, "isfavourite", String.valueOf(favourite), "canread", "true", "canreply", "true",
				"ownerurl", sv.headpic(owner), "ownername", sv.userName(owner), "doccreatedate", date, "doccreatetime", time,
				"docsubject", subject, "children", children);
	}

	/** A new document in directory seccategory (DocCreateActivity); new documents belong to module 2. */
	private JsonObject createDoc(Req req, String u) {
		String subject = req.get("docsubject").trim();
		if (subject.length() == 0 || categoryName(req.get("seccategory")).length() == 0) {
			return obj("result", "error", "error", "a title and a directory are needed");
		}
		JsonObject d = obj("docid", sv.newId(), "module", "2", "columnid", "", "categoryid", req.get("seccategory"), "docsubject", subject,
				"ownerid", u, "doccreatedate", now(ClientApi.DATE), "doccreatetime", now(ClientApi.TIME), "summary", "",
				"content", "<p>" + esc(subject) + "</p>", "docimg", "", "readcount", "0");
		sv.normalise(d);
		for (String f : splitList(req.get("imagefileids"))) {
			d.getAsJsonArray("attachments").add(f);
		}
		sv.docs.add(d);
		return obj("result", "success", "docid", s(d, "docid"), "documentid", s(d, "docid"));
	}

	/** A reply to document docid, or to its reply replyTo (a reply's own replydocid names the reply alone). */
	private JsonObject saveReply(Req req, String u, String docid, String replyTo) {
		JsonObject parent = reply(replyTo);
		if (parent != null) {
			docid = s(parent, "docid");
		}
		JsonObject d = api.doc(docid);
		if (d == null || req.get("docsubject").trim().length() == 0) {
			return obj("result", "error", "error", "nothing to reply to");
		}
		String main = parent == null ? "" : s(parent, "replymainid").length() > 0 ? s(parent, "replymainid") : s(parent, "id");
		JsonObject r = obj("id", sv.newId(), "docid", docid, "ownerid", u, "content", req.get("docsubject"),
				"date", now(ClientApi.DATE), "time", now(ClientApi.TIME), "replymainid", main, "replyto", parent == null ? docid : s(parent, "id"),
				"rownerid", req.get("rownerid"), "imagefileids", req.get("imagefileids"), "praises", new JsonArray());
		sv.docReplies.add(r);
		// the reply screen shows the saved reply from this answer
		JsonObject saved = replyEntry(r, u);
		saved.addProperty("result", "success");
		saved.addProperty("docid", s(r, "id"));
		saved.addProperty("replaydoccount", replyCount(docid));
		return saved;
	}

	// ---------------------------------------------------------------- blog (11/...)

	JsonObject blogPost(String id) {
		for (JsonObject b : sv.blogs) {
			if (id.equals(s(b, "id"))) {
				return b;
			}
		}
		return null;
	}

	/** The one blog an owner keeps for a work date. */
	private JsonObject blogOn(String owner, String workdate) {
		for (JsonObject b : sv.blogs) {
			if (owner.equals(s(b, "userid")) && workdate.equals(s(b, "workdate"))) {
				return b;
			}
		}
		return null;
	}

	private JsonObject replyJson(JsonObject r) {
		String user = s(r, "userid");
		return obj("id", s(r, "id"), "userid", user, "username", sv.userName(user), "imageurl", sv.headpic(user),
				"content", s(r, "content"), "createdate", s(r, "createdate"), "createtime", s(r, "createtime"),
				"commentType", s(r, "commentType"), "bediscussantid", s(r, "bediscussantid"), "discussid", s(r, "discussid"),
				"workdate", s(r, "workdate"), "comefrom", "1");
	}

	private JsonObject discussJson(JsonObject b, String u) {
		String user = s(b, "userid");
		JsonObject p = sv.user(user);
		JsonArray replies = new JsonArray();
		for (JsonElement r : b.getAsJsonArray("replies")) {
			replies.add(replyJson(r.getAsJsonObject()));
		}
		JsonObject scores = b.getAsJsonObject("scores");
		double total = 0;
		for (Map.Entry<String, JsonElement> e : scores.entrySet()) {
			total += e.getValue().getAsDouble();
		}
		String score = scores.size() == 0 ? "0" : String.valueOf(Math.round(total / scores.size()));
		JsonArray locations = new JsonArray();
		if (s(b, "location").length() > 0) {
			String[] parts = s(b, "location").split("\\|");
			locations.add(obj("locationName", parts.length > 1 ? parts[1] : parts[0], "createtime", s(b, "createtime"), "location", parts[0]));
		}
		JsonObject o = obj("id", s(b, "id"), "imageurl", sv.headpic(user), "userid", user, "username", s(p, "name"),
				"jobtitle", s(p, "jobtitle"), "managerid", s(p, "managerid"),
				"isnew", user.equals(u) || contains(b.getAsJsonArray("readers"), u) ? "1" : "0",
				"createdate", s(b, "createdate"), "createtime", s(b, "createtime"), "isReplenish", s(b, "isReplenish"),
				"content", s(b, "content"), "score", score, "isHasLocation", locations.size() > 0 ? "1" : "0",
				"lastUpdatetime", s(b, "lastUpdatetime"), "workdate", s(b, "workdate"),
				"contents", obj("htmlstr", s(b, "content"), "textstr", s(b, "content").replaceAll("<[^>]*>", ""), "imageids", s(b, "imageids")),
				"locationList", locations, "replyVoArray", replies, "comefrom", "1");
		if (s(b, "moodid").length() > 0) {
			o.add("appItemVo", obj("id", s(b, "moodid"), "name", s(b, "moodid")));
		}
		return o;
	}

	private List<String> followed(String u) {
		List<String> l = sv.follows.get(u);
		if (l == null) {
			l = new ArrayList<String>();
			sv.follows.put(u, l);
		}
		return l;
	}

	private JsonObject personJson(String id) {
		JsonObject p = sv.user(id);
		return obj("id", id, "userid", id, "username", s(p, "name"), "imageUrl", sv.headpic(id), "deptName", s(p, "dept"),
				"subName", s(p, "subcom"), "jobtitle", s(p, "jobtitle"), "sex", s(p, "sex"), "isnew", "0");
	}

	private JsonObject posts(List<JsonObject> list, Req req, String key, String u) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (int i = list.size() - 1; i >= 0; i--) {
			rows.add(discussJson(list.get(i), u));
		}
		JsonObject p = ClientApi.page(rows, req);
		p.add(key, p.remove("list"));
		return p;
	}

	private JsonObject blog(Req req, String u) throws Exception {
		String op = req.get("operation");
		String owner = req.get("blogid").length() > 0 ? req.get("blogid") : u;
		JsonObject ok = obj("status", "1");
		if ("getUnreadCount".equals(op)) {
			String n = String.valueOf(api.unread(u, "11"));
			return obj("status", "1", "count", n, "homepage", n);
		}
		if ("viewBlogDynamic".equals(op) || "getBlogDynamic".equals(op)) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			List<String> who = followed(u);
			for (JsonObject b : sv.blogs) {
				if (who.contains(s(b, "userid")) || u.equals(s(b, "userid"))) {
					list.add(b);
				}
			}
			JsonObject p = posts(list, req, "discussList", u);
			JsonArray unread = new JsonArray();
			unread.add(String.valueOf(api.unread(u, "11")));
			p.add("menuItemCount", unread);
			return p;
		}
		if ("getCommentList".equals(op)) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject b : sv.blogs) {
				boolean mine = u.equals(s(b, "userid"));
				boolean commented = false;
				for (JsonElement r : b.getAsJsonArray("replies")) {
					String by = s(r.getAsJsonObject(), "userid");
					commented |= mine ? !u.equals(by) : u.equals(by);
				}
				if (commented) {
					list.add(b);
				}
			}
			JsonObject p = posts(list, req, "discussList", u);
			JsonArray unread = new JsonArray();
			unread.add("0");
			p.add("menuItemCount", unread);
			return p;
		}
		if ("markBlogRead".equals(op)) {
			JsonObject b = blogPost(req.get("discussid"));
			if (b != null) {
				sv.markRead(b.getAsJsonArray("readers"), u);
			}
			return ok;
		}
		if ("addScore".equals(op)) {
			JsonObject b = blogPost(req.get("discussid"));
			if (b == null || u.equals(s(b, "userid"))) {
				return obj("status", "0", "error", "cannot score this blog", "errorno", "");
			}
			b.getAsJsonObject("scores").addProperty(u, parseLong(req.get("score"), 0));
			return ok;
		}
		if ("viewBlog".equals(op) || "getBlogListBydate".equals(op)) {
			String end = req.get("enddatestr");
			List<JsonObject> list = new ArrayList<JsonObject>();
			boolean today = false;
			for (JsonObject b : sv.blogs) {
				if (owner.equals(s(b, "userid"))) {
					today |= now(ClientApi.DATE).equals(s(b, "workdate"));
					if (!"getBlogListBydate".equals(op) || end.length() == 0 || s(b, "workdate").compareTo(end) < 0) {
						list.add(b);
					}
				}
			}
			if (!u.equals(owner)) {
				for (JsonObject b : list) {
					sv.markRead(b.getAsJsonArray("readers"), u);
				}
			}
			JsonObject p = posts(list, req, "discessList", u);
			JsonObject info = personJson(owner);
			info.addProperty("userId", owner);
			info.addProperty("userName", sv.userName(owner));
			info.addProperty("blogCount", String.valueOf(countPosts(owner)));
			info.addProperty("attentionCount", String.valueOf(followed(owner).size()));
			info.addProperty("attentionMeCount", String.valueOf(followers(owner).size()));
			info.addProperty("moduleid", req.get("module"));
			info.addProperty("scopeid", req.get("scope"));
			p.add("userInfo", info);
			p.addProperty("currentuserid", u);
			p.addProperty("enddatestr", list.isEmpty() ? now(ClientApi.DATE) : s(list.get(0), "workdate"));
			p.addProperty("todayIssubmit", today ? "1" : "0");
			// the blog page's state: 5 one's own, 3 followed (offers unfollow), 1 readable (offers follow)
			p.addProperty("status", u.equals(owner) ? "5" : followed(u).contains(owner) ? "3" : "1");
			p.addProperty("isCurrentUser", u.equals(owner) ? "1" : "0");
			p.addProperty("blogEnable", "1");
			return p;
		}
		if ("saveBlog".equals(op) || "updateBlog".equals(op)) {
			String content = URLDecoder.decode(req.get("content"), "UTF-8");
			JsonObject b = "updateBlog".equals(op) ? blogPost(req.get("discussid")) : null;
			if ("updateBlog".equals(op) && (b == null || !u.equals(s(b, "userid")))) {
				return obj("status", "0", "error", "no such blog of yours", "errorno", "");
			}
			String workdate = req.get("workdate").length() > 0 ? req.get("workdate") : now(ClientApi.DATE);
			if (b == null) {
				b = blogOn(u, workdate);
			}
			if (b == null) {
				b = obj("id", sv.newId(), "userid", u, "workdate", workdate, "createdate", now(ClientApi.DATE),
						"createtime", now(ClientApi.TIME), "isReplenish", workdate.compareTo(now(ClientApi.DATE)) < 0 ? "1" : "0");
				sv.normalise(b);
				sv.blogs.add(b);
			}
			b.addProperty("content", content);
			b.addProperty("moodid", req.get("moodid"));
			b.addProperty("imageids", req.get("imageids"));
			b.addProperty("location", req.get("location"));
			b.addProperty("lastUpdatetime", now(ClientApi.DATETIME));
			b.add("readers", new JsonArray());
			return obj("status", "1", "discussItem", discussJson(b, u));
		}
		if ("saveBlogReply".equals(op)) {
			JsonObject b = blogPost(req.get("discussid"));
			if (b == null) {
				b = blogOn(owner, req.get("workdate"));
			}
			if (b == null) {
				return obj("status", "0", "error", "no such blog", "errorno", "");
			}
			JsonObject r = obj("id", sv.newId(), "userid", u, "content", URLDecoder.decode(req.get("content"), "UTF-8"),
					"createdate", now(ClientApi.DATE), "createtime", now(ClientApi.TIME), "commentType", req.get("commentType"),
					"bediscussantid", req.get("relatedid"), "discussid", s(b, "id"), "workdate", s(b, "workdate"));
			b.getAsJsonArray("replies").add(r);
			if (!u.equals(s(b, "userid"))) {
				sv.push(s(b, "userid"), "Blog comment from " + sv.userName(u), "module=11&discussid=" + s(b, "id"));
			}
			return obj("status", "1", "replyItem", replyJson(r));
		}
		if ("delComment".equals(op)) {
			JsonObject b = blogPost(req.get("discussid"));
			if (b != null) {
				JsonArray replies = b.getAsJsonArray("replies");
				for (int i = 0; i < replies.size(); i++) {
					JsonObject r = replies.get(i).getAsJsonObject();
					if (req.get("replyid").equals(s(r, "id")) && (u.equals(s(r, "userid")) || u.equals(s(b, "userid")))) {
						replies.remove(i);
						return ok;
					}
				}
			}
			return obj("status", "0", "error", "no such comment", "errorno", "");
		}
		if ("sendRemind".equals(op)) {
			sv.push(owner, sv.userName(u) + " reminds you to write your blog for " + req.get("workdate"), "module=11");
			return ok;
		}
		if ("addAttention".equals(op) || "requestAttention".equals(op)) {
			if (!followed(u).contains(owner) && !u.equals(owner)) {
				followed(u).add(owner);
			}
			return ok;
		}
		if ("cancelAttention".equals(op)) {
			followed(u).remove(owner);
			return ok;
		}
		if ("getAttentionList".equals(op)) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (String id : followed(u)) {
				if (ClientApi.matches(sv.userName(id), req.get("userName"))) {
					rows.add(personJson(id));
				}
			}
			JsonObject p = ClientApi.page(rows, req);
			p.add("attentionList", p.remove("list"));
			return p;
		}
		if ("getAttentionMeList".equals(op)) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (String id : followers(owner)) {
				rows.add(personJson(id));
			}
			JsonObject p = ClientApi.page(rows, req);
			p.add("attentionMeList", p.remove("list"));
			return p;
		}
		if ("getGroupList".equals(op)) {
			JsonArray groups = new JsonArray();
			groups.add(obj("id", "", "userid", u, "groupname", "All", "count", String.valueOf(followed(u).size())));
			return obj("status", "1", "groupList", groups);
		}
		if ("getBlogCount".equals(op)) {
			return obj("status", "1", "blogCount", String.valueOf(countPosts(u)), "attentionCount", String.valueOf(followed(u).size()),
					"myAttentionCount", String.valueOf(followed(u).size()),
					"attentionMeCount", String.valueOf(followers(u).size()));
		}
		if ("uploadFile".equals(op)) {
			Upload up = sv.uploadByRef(req.get("uploaddata"));
			return up != null ? obj("status", "1", "docid", up.fileId) : obj("status", "0", "error", "no such upload", "errorno", "");
		}
		if ("getVisit".equals(op)) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject b : sv.blogs) {
				if (u.equals(s(b, "userid"))) {
					for (JsonElement r : b.getAsJsonArray("readers")) {
						rows.add(personJson(r.getAsString()));
					}
				}
			}
			JsonObject p = ClientApi.page(rows, req);
			p.add("visitList", p.remove("list"));
			return p;
		}
		return obj("status", "0", "error", "unknown operation " + op, "errorno", "");
	}

	private int countPosts(String u) {
		int n = 0;
		for (JsonObject b : sv.blogs) {
			n += u.equals(s(b, "userid")) ? 1 : 0;
		}
		return n;
	}

	private List<String> followers(String u) {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : sv.follows.entrySet()) {
			if (e.getValue().contains(u)) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	private Resp blogPage(Req req) {
		JsonObject b = blogPost(req.get("discussid"));
		if (b == null) {
			return Resp.html("<html><body><p>" + esc(req.get("location")) + "</p></body></html>");
		}
		return Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(sv.userName(s(b, "userid"))) + " "
				+ esc(s(b, "workdate")) + "</h3>" + s(b, "content") + "<p>" + esc(s(b, "location")) + "</p></body></html>");
	}

	// ---------------------------------------------------------------- dings

	private JsonObject dingJson(JsonObject d) {
		return d.deepCopy();
	}

	private JsonObject ding(Req req, String u) {
		String method = req.get("method");
		if ("create".equals(method)) {
			JsonArray receivers = new JsonArray();
			for (String r : splitList(req.get("dingRecivers"))) {
				receivers.add(obj("userid", r, "confirm", r.equals(u) ? "true" : "false", "username", sv.userName(r)));
				if (!r.equals(u)) {
					sv.push(r, "Ding from " + sv.userName(u) + ": " + req.get("content"), "module=-1002");
				}
			}
			JsonObject d = obj("id", sv.newId(), "content", req.get("content"), "sendid", u, "operateDate", now(ClientApi.DATETIME),
					"operate_date", now(ClientApi.DATETIME), "messageid", req.get("messageid"), "scopeid", req.get("scopeid"),
					"noticetype", req.get("noticetype"), "replyUpdate", "0", "dingRecivers", receivers, "dingReplys", new JsonArray());
			sv.dings.add(d);
			return obj("result", "1", "ding", dingJson(d));
		}
		if ("getDingHistory".equals(method)) {
			JsonArray list = new JsonArray();
			for (JsonObject d : sv.dings) {
				if (u.equals(s(d, "sendid")) || receiver(d, u) != null) {
					list.add(dingJson(d));
				}
			}
			return obj("result", "1", "list", list);
		}
		JsonObject d = null;
		for (JsonObject x : sv.dings) {
			if (req.get("dingid").equals(s(x, "id"))) {
				d = x;
			}
		}
		if (d == null) {
			return error("no such ding", "404");
		}
		if ("confirm".equals(method)) {
			JsonObject r = receiver(d, u);
			if (r == null) {
				return error("not a receiver of this ding", "403");
			}
			r.addProperty("confirm", "true");
			return obj("result", "1", "confirm", "true", "ding", dingJson(d));
		}
		if ("addreplay".equals(method)) {
			if (!u.equals(s(d, "sendid")) && receiver(d, u) == null) {
				return error("not part of this ding", "403");
			}
			d.getAsJsonArray("dingReplys").add(obj("dingid", s(d, "id"), "userid", u, "content", req.get("content"),
					"operate_date", now(ClientApi.DATETIME)));
			d.addProperty("replyUpdate", String.valueOf(d.getAsJsonArray("dingReplys").size()));
			JsonObject r = receiver(d, u);
			if (r != null) {
				r.addProperty("confirm", "true");
			}
			return obj("result", "1", "ding", dingJson(d));
		}
		return error("unknown method " + method, "404");
	}

	private JsonObject receiver(JsonObject d, String u) {
		for (JsonElement r : d.getAsJsonArray("dingRecivers")) {
			if (u.equals(s(r.getAsJsonObject(), "userid"))) {
				return r.getAsJsonObject();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- rong groups and social

	private JsonObject rongGroup(Req req, String u) {
		String op = req.get("operation");
		if ("getgroupnotice".equals(op)) {
			List<JsonObject> l = sv.groupNotices.get(req.get("targetid"));
			return obj("list", array(l == null ? new ArrayList<JsonObject>() : l));
		}
		if ("addgroupnotice".equals(op)) {
			List<JsonObject> l = sv.groupNotices.get(req.get("targetid"));
			if (l == null) {
				l = new ArrayList<JsonObject>();
				sv.groupNotices.put(req.get("targetid"), l);
			}
			l.add(0, obj("content", req.get("content"), "date", req.get("date").length() > 0 ? req.get("date") : now(ClientApi.DATETIME),
					"sendid", req.get("sendid").length() > 0 ? req.get("sendid") : u, "targetid", req.get("targetid")));
			return obj("result", "true");
		}
		if ("setmsgread".equals(op)) {
			JsonObject m = sv.msgReads.get(req.get("uuid"));
			if (m == null) {
				m = obj("uuid", req.get("uuid"), "sendid", req.get("sendid"), "readids", new JsonArray());
				sv.msgReads.put(req.get("uuid"), m);
			}
			sv.markRead(m.getAsJsonArray("readids"), u);
			return obj("result", "true");
		}
		if ("getmsgread".equals(op)) {
			JsonArray list = new JsonArray();
			for (JsonObject m : sv.msgReads.values()) {
				if (req.get("sendid").equals(s(m, "sendid"))) {
					list.add(m);
				}
			}
			return obj("result", "true", "list", list);
		}
		List<String> book = api.groupBook(u);
		String id = req.get("groupid");
		if ("getgrouplist".equals(op)) {
			JsonArray a = new JsonArray();
			for (String g : book) {
				a.add(g);
			}
			return obj("result", "true", "list", a);
		}
		if ("getstatus".equals(op)) {
			return obj("result", book.contains(id) ? "true" : "false");
		}
		if ("addgroupbook".equals(op)) {
			if (!book.contains(id)) {
				book.add(id);
			}
			return obj("result", "true");
		}
		if ("delgroupbook".equals(op)) {
			return obj("result", book.remove(id) ? "true" : "false");
		}
		return obj("result", "false", "error", "unknown operation " + op);
	}

	/** My favourites: saved chat messages with importance and folder. */
	private JsonObject favourite(Req req, String u, String op) {
		if ("addFavourite".equals(op)) {
			JsonObject f = obj("id", sv.newId(), "userid", u, "important", "0", "location", "");
			for (Map.Entry<String, List<String>> p : req.params.entrySet()) {
				if (!"operation".equals(p.getKey()) && !"userid".equals(p.getKey()) && !"sessionkey".equals(p.getKey())) {
					f.addProperty(p.getKey(), p.getValue().get(0));
				}
			}
			if (!f.has("headurl")) {
				f.addProperty("headurl", sv.headpic(s(f, "senderid")));
			}
			// the chat sends sendtime in milliseconds; the list reads it as a date and time
			long sent = parseLong(s(f, "sendtime"), -1);
			if (sent >= 0) {
				f.addProperty("sendtime", new SimpleDateFormat(ClientApi.DATETIME).format(new Date(sent)));
			}
			sv.favourites.add(f);
			return obj("result", "1", "id", s(f, "id"));
		}
		List<String> ids = splitList(req.get("ids").length() > 0 ? req.get("ids") : req.get("id"));
		if ("delFavourite".equals(op) || "setFavouriteLevel".equals(op) || "moveFavourite".equals(op)) {
			int n = 0;
			for (int i = sv.favourites.size() - 1; i >= 0; i--) {
				JsonObject f = sv.favourites.get(i);
				if (!u.equals(s(f, "userid")) || !ids.contains(s(f, "id"))) {
					continue;
				}
				n++;
				if ("delFavourite".equals(op)) {
					sv.favourites.remove(i);
				} else if ("setFavouriteLevel".equals(op)) {
					f.addProperty("important", req.get("important"));
				} else {
					f.addProperty("location", req.get("location"));
				}
			}
			return obj("result", n > 0 ? "1" : "0");
		}
		boolean search = "searchFavourite".equals(op);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (int i = sv.favourites.size() - 1; i >= 0; i--) {
			JsonObject f = sv.favourites.get(i);
			if (u.equals(s(f, "userid")) && (!search || ClientApi.matches(s(f, "content") + s(f, "contentHtml"), req.get("key"))
					&& (req.get("favtype").length() == 0 || req.get("favtype").equals(s(f, "favtype")))
					&& (req.get("important").length() == 0 || req.get("important").equals(s(f, "important")))
					&& (req.get("location").length() == 0 || req.get("location").equals(s(f, "location"))))) {
				rows.add(f);
			}
		}
		if (search) {
			return obj("result", "1", "databody", array(rows));
		}
		JsonObject p = ClientApi.page(rows, req);
		p.add("databody", p.remove("list"));
		p.addProperty("result", "1");
		return p;
	}

	private Resp social(Req req, String u, String page) {
		String op = req.get("operation");
		if (page.startsWith("SocialMobileOperation.jsp") && "sendBroadcast".equals(op)) {
			JsonObject b = obj("id", sv.newId(), "sendid", u, "plaintext", req.get("plaintext"), "receiverIds", req.get("receiverIds"),
					"imageids", req.get("imageids"), "docids", req.get("docids"), "docnames", req.get("docnames"),
					"wfids", req.get("wfids"), "wfnames", req.get("wfnames"), "date", now(ClientApi.DATETIME));
			sv.broadcasts.add(b);
			for (String r : splitList(req.get("receiverIds"))) {
				sv.push(r, "Broadcast from " + sv.userName(u), "broadid=" + s(b, "id"));
			}
			return Resp.json(obj("issuccess", "true", "broadid", s(b, "id")));
		}
		if (page.startsWith("SocialMobileOperation.jsp") && "doShareIMFile".equals(op)) {
			Upload up = sv.files.get(req.get("fileid"));
			return Resp.json(obj("status", up != null ? "1" : "0", "result", up != null ? "true" : "false"));
		}
		if (page.startsWith("SocialMobileOperation.jsp") && op.contains("Favourite")) {
			return Resp.json(favourite(req, u, op));
		}
		if (page.startsWith("SocialMobileOperation.jsp") && "setSharePermission".equals(op)) {
			return Resp.json(obj("result", "1"));
		}
		if (page.startsWith("FavDirOperation.jsp")) {
			if ("add".equals(req.get("action"))) {
				JsonObject dir = obj("id", sv.newId(), "title", req.get("title"));
				sv.favdirs.add(dir);
				return Resp.json(dir);
			}
			return Resp.json(obj("databody", array(sv.favdirs)));
		}
		if (page.startsWith("broadcastdetails.jsp")) {
			for (JsonObject b : sv.broadcasts) {
				if (req.get("broadid").equals(s(b, "id"))) {
					return Resp.html("<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(sv.userName(s(b, "sendid"))) + " "
							+ esc(s(b, "date")) + "</h3><p>" + esc(s(b, "plaintext")) + "</p><p>" + esc(s(b, "wfnames")) + " "
							+ esc(s(b, "docnames")) + "</p></body></html>");
				}
			}
		}
		return Resp.json(error("unknown operation " + op, "404"));
	}
}
