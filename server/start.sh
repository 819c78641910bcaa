#!/usr/bin/env bash
# Starts Bubbl's backend: PostgreSQL (Debian's) with the server's role and database, then
# parse-server (npm) with config.json on http://localhost:1337/parse, and waits until it answers.
# It can be run again: what is there already is kept, and a running server is left running.
set -euo pipefail
cd "$(dirname "$0")"
health=http://localhost:1337/parse/health

command -v pg_ctlcluster >/dev/null || { apt-get update -qq && apt-get install -y -qq postgresql; }
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q . || pg_createcluster "$version" main
pg_lsclusters -h | grep -q online || pg_ctlcluster "$version" main start
runuser -u postgres -- createuser bubbl 2>/dev/null || true
runuser -u postgres -- createdb -O bubbl bubbl 2>/dev/null || true
echo "ALTER ROLE bubbl PASSWORD :'password'" | runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v password=bubbl

if ! curl -fs "$health" >/dev/null; then
    nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
    for _ in $(seq 60); do
        curl -fs "$health" >/dev/null && break
        sleep 1
    done
fi
curl -fs "$health" >/dev/null || { cat parse-server.log; exit 1; }
echo "parse-server is up at $health"
