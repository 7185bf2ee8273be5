#!/usr/bin/env bash
# Builds the app's resources with aapt2 and generates R for the app and its libraries.
# Usage: aapt.sh <build directory>. Run by Maven at generate-sources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aars=$out/aars
work=$out/aapt
gen=$out/generated-sources/aapt
mkdir -p "$work/lib" "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# Library classes go where javac and surefire see them.
pkgs=()
libs=()
for aar in "$out"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
done
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  stamp=$work/lib/$name.unpacked
  if [ ! -e "$stamp" ]; then
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$out/classes" || true
    done
    touch "$stamp"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip=$work/lib/$name.zip
    [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip"
    libs+=(-R "$zip")
  fi
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done

# Framework resources of API 33: Debian's framework-res.apk lacks android:attr/lStar.
fw=$work/framework.zip
[ -f "$fw" ] || (cd "$out/framework" && zip -q "$fw" AndroidManifest.xml resources.arsc)

# Stable ids from the committed R.java, so its numbers stay.
python3 - "$base/src/main/ids/R.java" "$work/ids.txt" <<'PY'
import re, sys
kind, lines = None, []
for line in open(sys.argv[1]):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+) = (0x[0-9a-fA-F]+);', line)
    if m and kind != 'styleable':
        name = m.group(1) if kind != 'style' else m.group(1).replace('_', '.')
        lines.append(f'pritatia.cv.krioleventclient:{kind}/{name} = {m.group(2)}')
open(sys.argv[2], 'w').write('\n'.join(lines) + '\n')
PY

rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o "$out/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${libs[@]}" "$work/app.zip" --java "$gen" --extra-packages "$extra" \
  --stable-ids "$work/ids.txt" 2>&1 | grep -v 'stable id' >&2 || true
[ -f "$out/resources.ap_" ] && [ -f "$gen/pritatia/cv/krioleventclient/R.java" ]

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=pritatia.cv.krioleventclient
PROPS
