#!/usr/bin/env bash
# Stops the local Supabase stand-in (server + PostgreSQL) started by start.sh.
exec "$(dirname "${BASH_SOURCE[0]}")/start.sh" stop
