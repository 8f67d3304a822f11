#!/usr/bin/env bash
# Starts the stand-in back end on this machine: PostgreSQL (data in /tmp/intelligentrouting-pg),
# then Parse Server with the REST stand-ins on 127.0.0.1:1337 on a new database, then the seed.
# Safe to run twice: a running server is left as it is.
set -e
cd "$(dirname "$0")"
PG_DIR=/tmp/intelligentrouting-pg
PG_PORT=5434
RUN_DIR="$PWD/.run"
mkdir -p "$RUN_DIR"

PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -z "$PG_BIN" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
    PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
pg() { runuser -u postgres -- "$PG_BIN/$@"; }
if [ ! -f "$PG_DIR/data/PG_VERSION" ]; then
    install -d -o postgres -g postgres "$PG_DIR"
    pg initdb -D "$PG_DIR/data" -U postgres --auth-local=peer --auth-host=scram-sha-256 -E UTF8 --locale=C.UTF-8 >/dev/null
fi
if ! pg pg_ctl -D "$PG_DIR/data" status >/dev/null 2>&1; then
    pg pg_ctl -D "$PG_DIR/data" -l "$PG_DIR/postgres.log" -o "-p $PG_PORT -k $PG_DIR -c listen_addresses=127.0.0.1" -w start >/dev/null
fi
if ! pg psql -h "$PG_DIR" -p $PG_PORT -tAc "select 1 from pg_roles where rolname='parse'" | grep -q 1; then
    pg psql -h "$PG_DIR" -p $PG_PORT -q -c "CREATE ROLE parse LOGIN PASSWORD 'parsepw'"
fi

[ -d node_modules ] || npm ci --no-audit --no-fund

if ! curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1; then
    # each start of the server begins from an empty database and the seed
    pg psql -h "$PG_DIR" -p $PG_PORT -q -c "DROP DATABASE IF EXISTS parse" -c "CREATE DATABASE parse OWNER parse"
    (RUN_DIR="$RUN_DIR" nohup node server.js >"$RUN_DIR/server.log" 2>&1 & echo $! >"$RUN_DIR/server.pid")
    for _ in $(seq 120); do
        curl -sf http://127.0.0.1:1337/parse/health >/dev/null 2>&1 && break
        kill -0 "$(cat "$RUN_DIR/server.pid")" 2>/dev/null || { tail -n 30 "$RUN_DIR/server.log"; exit 1; }
        sleep 0.5
    done
    curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { tail -n 30 "$RUN_DIR/server.log"; exit 1; }
fi
node seed.js
