#!/bin/sh
# Stops what start.sh started: parse-server by its process id, then the private cluster.
cd "$(dirname "$0")"
[ -f .data/server.pid ] && kill "$(cat .data/server.pid)" 2>/dev/null
rm -f .data/server.pid
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ -f .data/pg/postmaster.pid ] && as_pg /usr/lib/postgresql/15/bin/pg_ctl -D .data/pg -w stop -m fast
exit 0
