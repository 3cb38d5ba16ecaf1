-- Stand-in chat (XMPP) server: Debian's prosody on loopback, for the app's Openfire chat.
-- start.sh fills DATA_DIR and starts it; accounts are the seed users of stubs/server/seed.json.
-- The vendor's group, online-status and push-setting IQs are answered by mod_weaver.lua beside it.
-- A message to a user who is offline is kept until the user signs in (prosody's offline module), as Openfire does.
local here = os.getenv("STANDIN_XMPP_HOME")
local data = os.getenv("STANDIN_XMPP_DATA")

run_as_root = true
pidfile = data .. "/prosody.pid"
data_path = data
certificates = data
plugin_paths = { here }
log = { info = data .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(os.getenv("STANDIN_XMPP_PORT") or "5222") }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "presence", "message", "iq", "ping", "posix", "weaver" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"

-- rooms of the legacy group chat screens (<id>@conference.localhost)
Component "conference.localhost" "muc"
	restrict_room_creation = false

-- groups of the Openfire chat: a message to <groupId>@group.localhost goes to every member
Component "group.localhost" "weaver"
