#!/bin/bash
# The test translation server: Debian's mumble-server (murmurd) on 127.0.0.1 with the given
# language channels under root, each with its flag code as the channel's description.
#   server/translation-server.sh start PORT NAME:FLAG...   e.g. start 64738 pt-BR:BR en:US es:ES
#   server/translation-server.sh stop PORT
# Its files live in /tmp/translation-server-PORT; SuperUser's password is SUPERUSER_PASSWORD.
set -e
SUPERUSER_PASSWORD=${SUPERUSER_PASSWORD:-translator}
PORT=${2:?usage: $0 start|stop PORT [NAME:FLAG...]}
DIR=/tmp/translation-server-$PORT

stop() {
    if [ -f "$DIR/pid" ]; then
        kill "$(cat "$DIR/pid")" 2>/dev/null || true
        while kill -0 "$(cat "$DIR/pid")" 2>/dev/null; do sleep 0.1; done
        rm -f "$DIR/pid"
    fi
}

case "$1" in
start)
    stop
    rm -rf "$DIR" && mkdir -p "$DIR"
    # Tests send more than murmurd's default of 5 requests in a burst, then 1 a second.
    printf 'database=%s\nhost=127.0.0.1\nport=%s\nice=\nbonjour=false\nuname=root\nmessageburst=100\nmessagelimit=100\n' "$DIR/murmur.sqlite" "$PORT" > "$DIR/murmur.ini"
    murmurd -ini "$DIR/murmur.ini" -supw "$SUPERUSER_PASSWORD" > "$DIR/log" 2>&1 || true
    python3 - "$DIR/murmur.sqlite" "${@:3}" <<'PY'
import sqlite3, sys
db = sqlite3.connect(sys.argv[1])
for n, channel in enumerate(sys.argv[2:], 1):
    name, flag = channel.split(":", 1)
    db.execute("INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, ?, 0, ?, 1)", (n, name))
    db.execute("INSERT INTO channel_info (server_id, channel_id, key, value) VALUES (1, ?, 0, ?)", (n, flag))
db.commit()
PY
    murmurd -fg -ini "$DIR/murmur.ini" >> "$DIR/log" 2>&1 &
    echo $! > "$DIR/pid"
    for _ in $(seq 100); do
        (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && exit 0
        sleep 0.1
    done
    echo "murmurd did not start, see $DIR/log" >&2
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: $0 start|stop PORT [NAME:FLAG...]" >&2
    exit 2
    ;;
esac
