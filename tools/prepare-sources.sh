#!/bin/bash
# Copies src/main/java, less the files that excluded-sources.txt names, to the folder the build compiles.
# usage: prepare-sources.sh <basedir> <dest>
set -euo pipefail
B=$1; D=$2
rm -rf "$D"; mkdir -p "$D"
(cd "$B/src/main/java" && find . -type f | sed 's|^\./||') | sort > "$D.all"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$B/excluded-sources.txt" | sort -u > "$D.excluded"
missing=$(comm -13 "$D.all" "$D.excluded")
[ -z "$missing" ] || { echo "excluded-sources.txt names files that don't exist: $missing"; exit 1; }
comm -23 "$D.all" "$D.excluded" > "$D.list"
tar -C "$B/src/main/java" -cf - -T "$D.list" | tar -C "$D" -xf -
[ ! -d "$B/stubs/supabase-kt" ] || cp -r "$B/stubs/supabase-kt/." "$D/"
echo "sources: $(comm -23 "$D.all" "$D.excluded" | wc -l) of $(wc -l < "$D.all") first-commit files in the build"
