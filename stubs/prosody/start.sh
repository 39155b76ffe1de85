#!/bin/bash
# Starts the chat server stand-in (prosody) on 127.0.0.1:5222 in the background, with its data,
# log and pid under <project>/target/prosody, and waits until the port answers.
# Arguments: optional pairs "uid password" to register as uid@im.example.
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
cfg="$root/stubs/prosody/prosody.cfg.lua"
export PELBEVIO_PROSODY_DIR="$root/target/prosody"
mkdir -p "$PELBEVIO_PROSODY_DIR/data" "$PELBEVIO_PROSODY_DIR/certs"
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	prosody --config "$cfg" -F >/dev/null 2>&1 &
	for i in $(seq 1 100); do
		(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
		sleep 0.2
	done
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null || { echo "prosody did not start, see $PELBEVIO_PROSODY_DIR/prosody.log" >&2; exit 1; }
fi
while [ $# -ge 2 ]; do
	prosodyctl --config "$cfg" register "$1" im.example "$2"
	shift 2
done
