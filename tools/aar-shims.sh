#!/usr/bin/env bash
# Several AndroidX/Google POMs name an AAR-only artifact with no <type>, so Maven asks for
# g:a:v *.jar, which Central doesn't have.  This script makes those jars: for every
# "could not be resolved ... g:a:jar:v" it fetches g:a:v:aar with Maven, takes classes.jar
# (+ libs/*.jar) out of it and puts it at aar-shim-repo/<g>/<a>/<v>/<a>-<v>.jar.  The pom
# lists aar-shim-repo as a file:// repository, so afterwards such jars are on the class path.
# Idempotent; re-run after changing versions.  Needs: mvn, unzip, jar (JDK).
set -euo pipefail
cd "$(dirname "$0")/.."
SHIM="$PWD/aar-shim-repo"
LOCAL=$(mvn -B -q -Dstyle.color=never help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | tail -1)
[ -d "$LOCAL" ] || LOCAL="$HOME/.m2/repository"
mkdir -p "$SHIM"
for round in 1 2 3 4 5 6 7 8; do
  if out=$(mvn -B -U -Dstyle.color=never dependency:resolve 2>&1); then
    echo "aar-shims: all dependencies resolve (round $round)"; exit 0
  fi
  # Maven names the missing jars either as "could not be resolved: a, b, c: ..." (several)
  # or as "Could not find artifact g:a:jar:v in ..." (one)
  missing=$( { printf '%s\n' "$out" | grep -o 'could not be resolved: .*' | head -1 \
                 | sed 's/could not be resolved: //; s/: [^,]* was not found.*//; s/: Could not find.*//' \
                 | tr ',' '\n';
               printf '%s\n' "$out" | grep -o 'Could not find artifact [^ ]*' | sed 's/Could not find artifact //'; } \
             | sed 's/^ *//' | grep ':jar:' | sort -u || true)
  if [ -z "$missing" ]; then
    printf '%s\n' "$out" | grep -E 'ERROR' | head -20; echo "aar-shims: unresolvable, see above"; exit 1
  fi
  for gajv in $missing; do
    IFS=: read -r g a t v <<<"$gajv"
    gp=${g//.//}
    dest="$SHIM/$gp/$a/$v/$a-$v.jar"
    if [ -f "$dest" ]; then echo "aar-shims: $gajv already shimmed but still unresolved"; continue; fi
    if ! mvn -B -q dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false >/dev/null 2>&1; then
      echo "aar-shims: $g:$a:$v has neither a jar nor an aar on the repository: pin another version"; exit 1
    fi
    aar="$LOCAL/$gp/$a/$v/$a-$v.aar"
    tmp=$(mktemp -d); mkdir -p "$tmp/x" "$(dirname "$dest")"
    [ -f "$aar" ] || { echo "aar-shims: $aar missing"; exit 1; }
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || [ -f "$tmp/classes.jar" ]
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$tmp/x" -x 'META-INF/MANIFEST.MF' 2>/dev/null; fi
    done
    (cd "$tmp/x" && jar cf "$dest" .)
    rm -rf "$tmp"
    echo "aar-shims: $g:$a:$v  aar -> jar"
  done
done
echo "aar-shims: gave up after 8 rounds"; exit 1
