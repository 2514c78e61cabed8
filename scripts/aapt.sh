#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R for the app
# and the AARs with Debian's aapt, packs the resources, and tells Robolectric where they are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/aar/test-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/x"
res=(); pkgs=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); x="$t/aar/x/$name"
  rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  if [ -f "$t/aar/main/$name.aar" ]; then out="$t/classes"; else out="$t/aar/test-classes"; fi
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -x 'META-INF/*' -d "$out" >/dev/null 2>&1 || true
  [ -f "$t/aar/main/$name.aar" ] || continue
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && res+=(-S "$x/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
P
