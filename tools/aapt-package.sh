#!/bin/bash
# Packages the app's and the AARs' resources with Debian's aapt (v1) into target/resources.ap_ (what Robolectric loads)
# and makes the R classes of every AndroidX package; the app's own R.java is committed and checked against it.
# usage: aapt-package.sh <basedir> <targetdir>
set -euo pipefail
B=$1; T=$2
AARS=$T/aar/main
GEN=$T/generated-sources/aapt
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN" "$T/aapt-res"; mkdir -p "$GEN" "$T/aapt-res"
S_ARGS=(-S "$B/src/main/res")
PKGS=()
while IFS= read -r man; do
  d=$(dirname "$man")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(echo "${d#$AARS/}" | tr '/' '_')
    cp -r "$d/res" "$T/aapt-res/$n"
    S_ARGS+=(-S "$T/aapt-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done < <(find "$AARS" -name AndroidManifest.xml | sort)
# aapt v1 and the API-29 framework-res know no android:lStar (API 31) and no <id name=".."/> (aapt2 syntax)
find "$T/aapt-res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">/d' \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.zenlara.app' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" "${S_ARGS[@]}" -A "$B/src/main/assets" -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"
APP_R="$GEN/com/zenlara/app/R.java"
python3 - "$B/src/main/java/com/zenlara/app/R.java" "$APP_R" <<'PY'
import re,sys
def ids(p):
    out={}; cls=None
    for line in open(p):
        m=re.search(r'class (\w+)',line)
        if m: cls=m.group(1)
        m=re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)',line)
        if m: out[cls+'.'+m.group(1)]=int(m.group(2),16)
    return out
c,g=ids(sys.argv[1]),ids(sys.argv[2])
bad=[(k,hex(v),hex(g.get(k,-1))) for k,v in c.items() if g.get(k)!=v]
if bad: print('R id mismatch (committed, packaged):',bad); sys.exit(1)
print('aapt: committed R ids match the packaged resources:',len(c))
PY
rm -f "$APP_R"
