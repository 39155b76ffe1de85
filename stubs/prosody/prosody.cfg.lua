-- Stand-in for the app's chat server: prosody config for the XMPP domain the app uses (JIDUtils.DOMAIN).
-- Start it with start.sh, which sets PELBEVIO_PROSODY_DIR (default: target/prosody under the cwd).
local dir = ENV_PELBEVIO_PROSODY_DIR or "target/prosody"

run_as_root = true
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }
certificates = dir .. "/certs"

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_disabled = { "s2s" }

-- plain, unencrypted login: SASL PLAIN or (Android client, SASL off) jabber:iq:auth
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
-- offline: the app disconnects whenever it goes to the background
modules_enabled = { "roster", "saslauth", "legacyauth", "disco", "offline", "ping" }

VirtualHost "im.example"
