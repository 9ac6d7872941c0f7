#!/usr/bin/env bash
# Starts this machine's prosody (Debian's real XMPP server, standing in for the app's chat
# server) with stubs/prosody/prosody.cfg.lua in the background and waits until its c2s port
# accepts. Returns at once if something already accepts on that port. Each start uses a fresh
# data dir (accounts are re-made by the backend stand-in, which keeps its state in memory).
#   TELTARIA_PROSODY_DIR  data, pid and log dir (default: $TMPDIR/teltaria-prosody)
#   TELTARIA_XMPP_PORT    c2s port on 127.0.0.1 (default 5222)
# Stop it with: kill "$(cat "$TELTARIA_PROSODY_DIR/prosody.pid")"
set -u
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export TELTARIA_PROSODY_DIR="${TELTARIA_PROSODY_DIR:-${TMPDIR:-/tmp}/teltaria-prosody}"
export TELTARIA_XMPP_PORT="${TELTARIA_XMPP_PORT:-5222}"
dir="$TELTARIA_PROSODY_DIR"

accepts() { (exec 3<>"/dev/tcp/127.0.0.1/$TELTARIA_XMPP_PORT") 2>/dev/null; }

if accepts; then
	echo "prosody: 127.0.0.1:$TELTARIA_XMPP_PORT already accepts"
	exit 0
fi
command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }

# a fresh data dir: remove only what prosody keeps there
mkdir -p "$dir"
rm -rf "$dir/localhost" "$dir/prosody.pid" "$dir/prosody.log"
nohup prosody --config "$here/prosody.cfg.lua" -F >"$dir/prosody.out" 2>&1 &
echo $! >"$dir/prosody.pid"

for _ in $(seq 1 100); do
	if accepts; then
		echo "prosody: listening on 127.0.0.1:$TELTARIA_XMPP_PORT (data in $dir)"
		exit 0
	fi
	if ! kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; then
		break
	fi
	sleep 0.1
done
echo "prosody did not start; see $dir/prosody.out and $dir/prosody.log" >&2
cat "$dir/prosody.out" "$dir/prosody.log" 2>/dev/null | tail -20 >&2
exit 1
