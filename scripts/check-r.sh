#!/usr/bin/env bash
# Lists every R.<type>.<name> that src/main/java uses (android.R excluded) and fails naming those
# the R.java made by aapt lacks. Run `mvn -q generate-sources` first.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
r="$base/target/generated-sources/r/de/mibelix/mec/R.java"
[ -f "$r" ] || { echo "missing $r: run mvn -q generate-sources first" >&2; exit 1; }
used=$(grep -rhoP '(?<![\w.])R\.[a-z]+\.\w+' "$base/src/main/java" | sort -u)
have=$(awk '/public static final class/ {t=$5} /public static final int/ {sub(/=.*/, "", $5); print "R." t "." $5}' "$r" | sort -u)
missing=$(comm -23 <(echo "$used") <(echo "$have"))
echo "$used"
echo "$(echo "$used" | wc -l) R names used, $(echo "$missing" | grep -c . || true) missing"
if [ -n "$missing" ]; then
  echo "Missing from R.java:" >&2
  echo "$missing" >&2
  exit 1
fi
