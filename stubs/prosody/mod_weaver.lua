-- Stand-in for the chat server's vendor extensions (the Openfire plug-ins the app talks to), as a
-- prosody module. On the user host it answers the JSON-in-<query/> IQs of the app's XmppClient:
--   http://weaver.com.cn/group        createGroup, addGroupUsers, deleteGroupUsers, changeGroupName,
--                                     exitGroup, and (no method) the members of a group
--   http://weaver.com.cn/status       which of the given users are online
--   http://weaver.com.cn/pushRegister the device's push registration (kept)
--   http://weaver.com.cn/pushSetting  the push mode of a chat (set, get)
-- and tells the members of a group of each change with an RC:DizNtf chat message. Loaded on the
-- component group.<host>, it hands a message sent to <groupId>@group.<host> on to every other
-- member, from <sender>@group.<host>/<groupId>. A chat message a client sends is acknowledged with
-- a headline message of the same id, which the app takes as "sent". Groups live in memory while the
-- server runs.
local st = require "util.stanza";
local json = require "util.json";
local jid = require "util.jid";

local state = module:shared("/*/weaver/state");
state.groups = state.groups or {};
state.next_id = state.next_id or 1;
state.push = state.push or {};

local is_group_host = module.host:match("^group%.") ~= nil;
local user_host = is_group_host and module.host:gsub("^group%.", "") or module.host;
local group_host = "group." .. user_host;

local function members_of(group)
	local list = {};
	for _, m in ipairs(group.members) do list[#list + 1] = m; end
	return list;
end

local function index_of(list, value)
	for i, v in ipairs(list) do
		if v == value then return i; end
	end
end

-- an RC:DizNtf notice to every member, as the group's server sends it
local function notify(group, operator, ntf_type, extension, extra_to)
	local body = json.encode({ objectName = "RC:DizNtf", type = tostring(ntf_type), operator = operator,
		extension = extension, sendTime = os.time() * 1000 });
	local to = members_of(group);
	if extra_to then to[#to + 1] = extra_to; end
	for _, m in ipairs(to) do
		module:send(st.message({ type = "chat", from = operator .. "@" .. group_host .. "/" .. group.id,
			to = m .. "@" .. user_host, id = "ntf" .. os.time() .. math.random(100000) }):tag("body"):text(body):up());
	end
end

local function group_reply(group)
	return { groupId = group.id, groupName = group.name, admins = { group.admin }, members = members_of(group) };
end

local function reply(event, xmlns, data)
	event.origin.send(st.reply(event.stanza):tag("query", { xmlns = xmlns }):text(json.encode(data)):up());
	return true;
end

local function fail(event, text)
	event.origin.send(st.error_reply(event.stanza, "cancel", "item-not-found", text));
	return true;
end

local function handle_group(event)
	local user = jid.node(event.stanza.attr.from);
	local req = json.decode(event.stanza.tags[1]:get_text()) or {};
	local method = req.method;
	if method == "createGroup" then
		local group = { id = "g" .. state.next_id, name = req.groupName or "", admin = user, members = { user } };
		state.next_id = state.next_id + 1;
		for _, m in ipairs(req.members or {}) do
			if not index_of(group.members, m) then group.members[#group.members + 1] = m; end
		end
		state.groups[group.id] = group;
		notify(group, user, 1, table.concat(group.members, ","));
		return reply(event, "http://weaver.com.cn/group", { groupId = group.id, groupName = group.name, admins = user });
	end
	local group = state.groups[req.groupId or ""];
	if not group or not index_of(group.members, user) then
		return fail(event, "no such group");
	end
	if method == "changeGroupName" then
		group.name = req.groupName or "";
		notify(group, user, 3, group.name);
	elseif method == "addGroupUsers" then
		local added = {};
		for _, m in ipairs(req.members or {}) do
			if not index_of(group.members, m) then
				group.members[#group.members + 1] = m;
				added[#added + 1] = m;
			end
		end
		notify(group, user, 1, table.concat(added, ","));
	elseif method == "deleteGroupUsers" then
		if user ~= group.admin then
			return fail(event, "only the group's creator removes members");
		end
		for _, m in ipairs(req.members or {}) do
			local i = index_of(group.members, m);
			if i then
				table.remove(group.members, i);
				notify(group, user, 2, m, m);
			end
		end
	elseif method == "exitGroup" then
		table.remove(group.members, index_of(group.members, user));
		notify(group, user, 4, user, user);
	end
	local data = group_reply(group);
	if method == "deleteGroupUsers" then
		-- the app reads this list as "a,b"
		data.members = table.concat(data.members, ",");
	end
	return reply(event, "http://weaver.com.cn/group", data);
end

-- the body is the Java list text "[a, b]"
local function handle_status(event)
	local online, offline = {}, {};
	local text = event.stanza.tags[1]:get_text():gsub("^%s*%[", ""):gsub("%]%s*$", "");
	for id in text:gmatch("[^,]+") do
		id = id:match("^%s*(.-)%s*$");
		local node = jid.node(id) or id;
		local bare = node .. "@" .. user_host;
		local sessions = prosody.bare_sessions[bare];
		if sessions and next(sessions.sessions) then
			for resource in pairs(sessions.sessions) do
				online[#online + 1] = bare .. "/" .. resource;
			end
		else
			offline[#offline + 1] = bare;
		end
	end
	return reply(event, "http://weaver.com.cn/status", { { onlineUsers = online }, { offlineUsers = offline } });
end

local function handle_push_register(event)
	state.push[jid.bare(event.stanza.attr.from)] = event.stanza.tags[1]:get_text();
	return reply(event, "http://weaver.com.cn/pushRegister", { result = "1" });
end

local function handle_push_setting(event)
	local req = json.decode(event.stanza.tags[1]:get_text()) or {};
	local key = jid.bare(event.stanza.attr.from) .. " " .. tostring(req.targetType) .. " " .. tostring(req.targetId);
	if event.stanza.attr.type == "set" then
		state.push[key] = req.pushValue;
	end
	return reply(event, "http://weaver.com.cn/pushSetting",
		{ targetType = req.targetType, targetId = req.targetId, pushValue = state.push[key] or "1" });
end

local function acknowledge(event)
	local stanza = event.stanza;
	if stanza.attr.type == "chat" and stanza.attr.id and event.origin.type == "c2s" then
		event.origin.send(st.message({ type = "headline", id = stanza.attr.id, from = module.host }));
	end
end

if is_group_host then
	module:hook("message/bare", function(event)
		local stanza = event.stanza;
		acknowledge(event);
		local group = state.groups[jid.node(stanza.attr.to) or ""];
		local sender = jid.node(stanza.attr.from);
		if not group or not index_of(group.members, sender) then
			event.origin.send(st.error_reply(stanza, "cancel", "not-allowed", "not a member"));
			return true;
		end
		for _, m in ipairs(group.members) do
			if m ~= sender then
				local copy = st.clone(stanza);
				copy.attr.from = sender .. "@" .. group_host .. "/" .. group.id;
				copy.attr.to = m .. "@" .. user_host;
				module:send(copy);
			end
		end
		return true;
	end);
else
	module:hook("message/bare", acknowledge, 10);
	module:hook("message/full", acknowledge, 10);
	for _, kind in ipairs({ "self", "host" }) do
		module:hook("iq-set/" .. kind .. "/http://weaver.com.cn/group:query", handle_group);
		module:hook("iq-get/" .. kind .. "/http://weaver.com.cn/group:query", handle_group);
		module:hook("iq-get/" .. kind .. "/http://weaver.com.cn/status:query", handle_status);
		module:hook("iq-set/" .. kind .. "/http://weaver.com.cn/pushRegister:query", handle_push_register);
		module:hook("iq-set/" .. kind .. "/http://weaver.com.cn/pushSetting:query", handle_push_setting);
		module:hook("iq-get/" .. kind .. "/http://weaver.com.cn/pushSetting:query", handle_push_setting);
	end
end
