-- The chat tests' XMPP server: prosody on loopback only, port 15222, host "localhost", with a
-- group chat service. .ci/run starts it and registers the test users.
data_path = "/var/lib/cysadex-prosody"
pidfile = "/var/lib/cysadex-prosody/prosody.pid"
log = { info = "/var/lib/cysadex-prosody/prosody.log" }
certificates = "/var/lib/cysadex-prosody"
interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
c2s_require_encryption = false
authentication = "internal_hashed"
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix"; "mam"; "offline" }
modules_disabled = { "s2s" }
default_archive_policy = true

VirtualHost "localhost"

Component "conference.localhost" "muc"
