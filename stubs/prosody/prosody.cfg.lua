-- Config of the app's XMPP server: Debian's real prosody stands in for the server the app
-- was written against. The app logs in with Smack 3.2.1 without SASL (XEP-0078 legacy auth)
-- and without TLS, as user <uid>@localhost; the backend stand-in (stubs/server) creates those
-- accounts by in-band registration from 127.0.0.1.
-- Started by start.sh, which sets TELTARIA_PROSODY_DIR (data, pid and log; a temp dir).

local dir = ENV_TELTARIA_PROSODY_DIR or "/tmp/teltaria-prosody"

data_path = dir
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir -- no certificates: no STARTTLS is offered

-- CI runs as root; prosody refuses to without this (it is ignored for other users)
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_TELTARIA_XMPP_PORT or "5222") }

modules_enabled = {
	"roster";      -- Smack asks for the roster at login
	"legacyauth";  -- jabber:iq:auth, what Smack uses with SASL disabled
	"saslauth";
	"register";    -- in-band registration: the backend stand-in provisions accounts
	"disco";
	"ping";
	"posix";
	-- "time" is left out on purpose: a jabber:iq:time answer breaks Smack on Android
}
-- no server-to-server
modules_disabled = { "s2s"; "s2s_auth_certs" }

authentication = "internal_hashed"
storage = "internal"

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true

-- accounts are made by the backend stand-in over 127.0.0.1 only (c2s listens nowhere else;
-- 127.0.0.1 is on mod_register_limits' default allowlist, so no throttling)
allow_registration = true

VirtualHost "localhost"
