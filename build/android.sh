#!/usr/bin/env bash
# What Maven cannot do for an Android app: put each AAR's classes.jar on the class path, compile
# the resources with aapt, and tell Robolectric where the manifest and the resources are.
# Arguments: the build folder (target) and the framework-res.apk that aapt links against.
set -euo pipefail
target=$(realpath "$1")
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

# extract AAR-FOLDER CLASSES-FOLDER [SKIP-FOLDER]: the AARs of the first folder, less those the
# third folder holds too, laid out in the second.
extract() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    if [ -n "${3:-}" ] && [ -e "$3/$(basename "$aar")" ]; then continue; fi
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar)
    if [ -f "$tmp/classes.jar" ]; then (cd "$2" && jar xf "$tmp/classes.jar"); fi
    rm -rf "$tmp"
  done
}
extract "$target/aar/main" "$target/classes"
extract "$target/aar/test" "$target/test-classes" "$target/aar/main"

aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -I "$framework" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalsarex.usb
PROPS
