#!/usr/bin/env bash
# Used by android-libs / android-test-libs: unpack every AAR copied to target/aar-files and merge the
# classes of classes.jar + libs/*.jar into target/classes, so the module's jar = all AAR classes.
set -euo pipefail
T=$1
stamp=$(ls -l "$T"/aar-files)
[ -f "$T/aar/.stamp" ] && [ "$(cat "$T/aar/.stamp")" = "$stamp" ] && { echo "AARs unchanged"; exit 0; }
rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes"
x() { # x ARCHIVE DESTDIR [entries...]  (unzip if present, else the JDK's jar tool)
  local a=$1 d=$2; shift 2
  if command -v unzip >/dev/null; then unzip -q -o "$a" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ]   # 11 = no matching entry
  else (cd "$d" && jar xf "$(realpath "$a")" "$@"); fi
}
n=0
for f in "$T"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"
  x "$f" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && x "$j" "$T/classes"
  done
  n=$((n+1))
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
echo "$stamp" > "$T/aar/.stamp"
echo "unpacked $n AARs into $T/classes"
