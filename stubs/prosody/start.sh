#!/bin/bash
# Starts the stand-in chat server (prosody, see prosody.cfg.lua) on 127.0.0.1, port
# STANDIN_XMPP_PORT (5222), unless it already answers, with accounts for the seed users: their
# login ids (legacy chat) and their chat ids "<id>|<ryudid>" (Openfire chat), with their passwords.
here=$(cd "$(dirname "$0")" && pwd)
port=${STANDIN_XMPP_PORT:-5222}
data=${STANDIN_XMPP_DATA:-/tmp/standin-xmpp}
export STANDIN_XMPP_HOME="$here" STANDIN_XMPP_DATA="$data" STANDIN_XMPP_PORT="$port"
if (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then exit 0; fi
command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install -y prosody)" >&2; exit 1; }
rm -rf "$data" && mkdir -p "$data"
cfg="$here/prosody.cfg.lua"
python3 - "$here/../server/seed.json" <<'PY' | while read -r user pass; do
import json, sys
seed = json.load(open(sys.argv[1]))
for u in seed["users"]:
    print(u["loginid"], u["password"])
    print(u["id"] + "|" + seed["ryudid"], u["password"])
PY
	prosodyctl --config "$cfg" register "$user" localhost "$pass" >/dev/null 2>&1
done
nohup prosody -F --config "$cfg" > "$data/stdout.log" 2>&1 &
for i in $(seq 1 50); do
	if (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then exit 0; fi
	sleep 0.2
done
echo "prosody did not start; see $data/prosody.log" >&2
exit 1
