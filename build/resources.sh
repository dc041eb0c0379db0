#!/usr/bin/env bash
# Resource step of the build (pom.xml runs it in generate-sources):
#  1. unpacks each AAR that maven-dependency-plugin copied to <build>/aar-deps: its classes.jar into the
#     classes folder (so javac and the tests see them), its res/ for aapt;
#  2. runs Debian's aapt over the app's manifest, res/ and assets/ (with the AARs' res as overlays) to make
#     R for the app, its libraries and the AARs, and the resource package Robolectric reads;
#  3. unpacks the test AARs' classes into test-aar-classes (surefire adds it);
#  4. writes com/android/tools/test_config.properties, which points Robolectric at that package.
#  5. runs build/stub-server.sh (the stub server's host names, address and certificate).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$top/target}
fw=${2:-/usr/share/android-framework-res/framework-res.apk}
main=$top/src/main

mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar-deps"
res_args=()
packages=jp.co.weltalin.android.lib.powerconnect:jp.co.weltalin.android.yphoto.blt
for aar in "$out"/aar-deps/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done

# the test class path's AARs (Robolectric's androidx.test): classes only
for aar in "$out"/aars-test/*.aar; do
  [ -e "$aar" ] || continue
  unzip -q -o "$aar" classes.jar -d "${aar%.aar}"
  unzip -q -o "${aar%.aar}/classes.jar" -d "$out/test-aar-classes"
done

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$packages"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.privinex.coletto
EOF

# the stub server's host names, address and certificate
bash "$top/build/stub-server.sh" "$out"
