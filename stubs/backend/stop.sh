#!/usr/bin/env bash
# Stops the stand-in back end that start.sh started. Safe to run twice.
cd "$(dirname "$0")"
PG_DIR=/tmp/intelligentrouting-pg
if [ -f .run/server.pid ]; then
    kill "$(cat .run/server.pid)" 2>/dev/null || true
    rm -f .run/server.pid
fi
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -n "$PG_BIN" ] && [ -f "$PG_DIR/data/PG_VERSION" ]; then
    runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -m fast -w stop >/dev/null 2>&1 || true
fi
