#!/usr/bin/env bash
# Usage: aapt-package.sh APP_MODULE_DIR [FRAMEWORK_APK]
# Compile src/main/res + library resources with Debian's aapt (Android 10):
#  - R.java for the app package and for every library package that has resources (--extra-packages)
#  - target/app.ap_ : binary resource table that Robolectric loads (binary resource mode)
#  - target/test-classes/com/android/tools/test_config.properties : tells Robolectric where they are
set -euo pipefail
APP=$(cd "$1" && pwd); ROOT=$(cd "$APP/.." && pwd); OUT=$APP/target
# framework to link against (-I): Debian's framework-res.apk (API 29: API-31 attrs such as android:lStar are stripped
# from library res)
FW=${2:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
MANIFEST=$ROOT/src/main/AndroidManifest.xml
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
rm -rf "$OUT/generated-sources/r" "$OUT/aapt"; mkdir -p "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools" "$OUT/aapt"
resargs=(); pkgs=()
for d in "$ROOT"/build/android-libs/target/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    # aapt (v1) can't parse some aapt2-era syntax in library res: normalise a copy
    r="$OUT/aapt/libres/$(basename "$d")"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # attributes newer than the API-29 framework-res.apk (android:lStar = API 31)
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E '/<attr name="android:(lStar)"[[:space:]]*\/>/d' {} +
    resargs+=(-S "$r")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$ROOT/src/main/res" "${resargs[@]}" -I "$FW" \
  -J "$OUT/generated-sources/r" -F "$OUT/app.ap_" ${extra:+--extra-packages "$extra"}
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/app.ap_
android_custom_package=$PKG
PROPS
# every field a library's R.txt declares should exist in the generated R classes (aapt v1 gives all packages the same fields)
awk 'FNR==NR { if (match($0, /int(\[\])? [A-Za-z0-9_]+ ?=/)) { s=substr($0,RSTART,RLENGTH); sub(/^int(\[\])? /,"",s); sub(/ ?=$/,"",s); have[s]=1 }; next }
     NF>=3 && !($3 in have) { miss[$2"."$3]=1 }
     END { n=0; for (k in miss) { n++; if (n<=12) list=list" "k }; if (n) print "aapt: WARNING " n " library R.txt fields have no R field (NoSuchFieldError if used):" list }' \
  "$OUT/generated-sources/r/${PKG//.//}/R.java" "$ROOT"/build/android-libs/target/aar/*/R.txt
echo "aapt: $(( ${#resargs[@]} / 2 )) library res dirs, ${#pkgs[@]} library R packages"
