#!/usr/bin/env bash
# Stand-in for the app's Supabase backend, for local runs and tests: starts a fresh local
# PostgreSQL cluster with the app's schema (supabase/migrations/*.sql) and the Node stub server
# (auth, rest, realtime, functions) in the background.
#   stubs/supabase/start.sh [start]   fresh database + server; returns once the server answers
#   stubs/supabase/start.sh stop      stop the server and the database
#   stubs/supabase/start.sh status
# Env: SUPABASE_STUB_DIR (/tmp/moneylog-supabase), SUPABASE_STUB_PORT (54321),
#      SUPABASE_STUB_PG_PORT (54322), SUPABASE_STUB_DB (moneylog), SUPABASE_STUB_JWT_SECRET.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(cd "$HERE/../.." && pwd)"
DIR="${SUPABASE_STUB_DIR:-/tmp/moneylog-supabase}"
PG_PORT="${SUPABASE_STUB_PG_PORT:-54322}"
PORT="${SUPABASE_STUB_PORT:-54321}"
DB="${SUPABASE_STUB_DB:-moneylog}"
PGDATA_DIR="$DIR/pgdata"
PIDFILE="$DIR/server.pid"
LOG="$DIR/server.log"

find_pgbin() {
  local d
  d="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)"
  if [ -n "$d" ] && [ -x "$d/pg_ctl" ]; then echo "$d"; return; fi
  d="$(command -v pg_ctl 2>/dev/null || true)"
  if [ -n "$d" ]; then dirname "$(readlink -f "$d")"; return; fi
  echo "PostgreSQL binaries not found (looked in /usr/lib/postgresql/*/bin and PATH)" >&2
  exit 1
}

# initdb and pg_ctl refuse to run as root: run them as the postgres user in that case.
as_pg() {
  if [ "$(id -u)" = 0 ]; then
    if command -v runuser >/dev/null 2>&1; then
      runuser -u postgres -- "$@"
    else
      su postgres -s /bin/sh -c "$(printf '%q ' "$@")"
    fi
  else
    "$@"
  fi
}

probe() {
  local url="http://127.0.0.1:$PORT/auth/v1/health"
  if command -v curl >/dev/null 2>&1; then
    curl -fsS -o /dev/null "$url" 2>/dev/null
  else
    node -e "fetch('$url').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"
  fi
}

stop() {
  if [ -f "$PIDFILE" ]; then
    local pid
    pid="$(cat "$PIDFILE")"
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$PIDFILE"
  fi
  if [ -f "$PGDATA_DIR/postmaster.pid" ]; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -m fast -w stop >/dev/null 2>&1 || true
  fi
}

start() {
  command -v node >/dev/null 2>&1 || { echo "node (20+) is required" >&2; exit 1; }
  stop
  mkdir -p "$DIR"
  rm -rf "$PGDATA_DIR"
  if [ "$(id -u)" = 0 ]; then
    id postgres >/dev/null 2>&1 || { echo "running as root needs a 'postgres' user" >&2; exit 1; }
    chown postgres "$DIR"
  fi

  as_pg "$PGBIN/initdb" -D "$PGDATA_DIR" -U postgres -A trust -E UTF8 --no-locale >/dev/null
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -l "$DIR/postgres.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k '$DIR' -c fsync=off -c timezone=UTC" start >/dev/null

  local psql="$PGBIN/psql"
  [ -x "$psql" ] || psql="psql"
  local conn=(-X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$PG_PORT" -U postgres)
  export PGOPTIONS="-c client_min_messages=warning"
  "$psql" "${conn[@]}" -d postgres -c "create database \"$DB\"" >/dev/null
  "$psql" "${conn[@]}" -d "$DB" -c "alter database \"$DB\" set timezone to 'UTC'" >/dev/null
  local f
  for f in $(LC_ALL=C ls "$REPO"/supabase/migrations/*.sql); do
    "$psql" "${conn[@]}" -d "$DB" -f "$f" >/dev/null
  done

  if [ ! -d "$HERE/node_modules" ]; then
    (cd "$HERE" && npm ci --no-audit --no-fund --silent)
  fi

  (
    cd "$HERE"
    local launcher=()
    command -v setsid >/dev/null 2>&1 && launcher=(setsid)
    env -u DATABASE_URL PGHOST=127.0.0.1 PGPORT="$PG_PORT" PGUSER=postgres PGDATABASE="$DB" \
      SUPABASE_STUB_PORT="$PORT" "${launcher[@]}" nohup node server.js >"$LOG" 2>&1 </dev/null &
    echo $! >"$PIDFILE"
  )

  for _ in $(seq 1 150); do
    if probe; then
      echo "Supabase stand-in ready: http://127.0.0.1:$PORT (PostgreSQL 127.0.0.1:$PG_PORT db $DB, log $LOG)"
      return 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
      echo "the stub server exited; last lines of $LOG:" >&2
      tail -n 20 "$LOG" >&2
      exit 1
    fi
    sleep 0.1
  done
  echo "the stub server did not answer on port $PORT; see $LOG" >&2
  exit 1
}

PGBIN="$(find_pgbin)"
case "${1:-start}" in
  start) start ;;
  stop) stop; echo "Supabase stand-in stopped" ;;
  status)
    if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && probe; then
      echo "running on http://127.0.0.1:$PORT"
    else
      echo "not running"; exit 1
    fi ;;
  *) echo "usage: $0 [start|stop|status]" >&2; exit 2 ;;
esac
