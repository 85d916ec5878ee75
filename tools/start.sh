#!/bin/bash
# Starts the app under Robolectric against the local Supabase stand-in and writes a picture of its screen.
# usage: bash tools/start.sh [moneylog://deep-link] [picture.png]
set -euo pipefail
cd "$(dirname "$0")/.."
png=$(realpath -m "${2:-target/start.png}")
bash tools/aar-shims.sh >/dev/null
curl -fsS -o /dev/null http://127.0.0.1:54321/auth/v1/health 2>/dev/null || bash stubs/supabase/start.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.link="${1:-}" -Dstart.png="$png" -DredirectTestOutputToFile=false
echo "screen: $png"
