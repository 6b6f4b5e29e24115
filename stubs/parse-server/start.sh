#!/bin/sh
# Starts the local backend that stands in for the app's hosted Parse backend: a private
# PostgreSQL+PostGIS cluster and the npm parse-server, both on 127.0.0.1 (ports 54329, 1337).
set -e
cd "$(dirname "$0")"
PGBIN=/usr/lib/postgresql/15/bin
PG_PORT=${PG_PORT:-54329}
need=""
for p in postgresql-15 postgresql-client-15 postgresql-15-postgis-3; do
  dpkg -s $p >/dev/null 2>&1 || need="$need $p"
done
[ -z "$need" ] || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need; }
[ -d node_modules ] || npm ci --no-audit --no-fund
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
mkdir -p .data/pg
if [ ! -f .data/pg/PG_VERSION ]; then
  [ "$(id -u)" != 0 ] || chown postgres .data/pg
  as_pg $PGBIN/initdb -D .data/pg -U postgres -A trust >/dev/null
fi
as_pg $PGBIN/pg_ctl -D .data/pg -l .data/pg/server.log -w \
  -o "-p $PG_PORT -k /tmp -c listen_addresses=127.0.0.1" start
PSQL="psql -h 127.0.0.1 -p $PG_PORT -U postgres -qtA"
[ "$($PSQL -c "SELECT 1 FROM pg_database WHERE datname = 'talredex'")" = 1 ] || $PSQL -c "CREATE DATABASE talredex"
$PSQL -d talredex -c "CREATE EXTENSION IF NOT EXISTS postgis"
PG_PORT=$PG_PORT nohup node index.js > .data/server.log 2>&1 &
echo $! > .data/server.pid
for i in $(seq 60); do
  kill -0 "$(cat .data/server.pid)" 2>/dev/null || break
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && { echo "Parse Server ready on http://127.0.0.1:1337/parse/"; exit 0; }
  sleep 1
done
cat .data/server.log
exit 1
