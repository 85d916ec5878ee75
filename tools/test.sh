#!/bin/bash
# Builds the app and runs its tests under Robolectric against the local Supabase stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/aar-shims.sh
bash stubs/supabase/start.sh
trap 'bash stubs/supabase/stop.sh >/dev/null 2>&1 || true' EXIT
mvn -B test "$@"
