#!/bin/bash
# Android build steps Maven has no plugin for: copies src/main/java and stubs/ into one source folder,
# puts the AARs' classes on the class path, links the app's and the libraries'
# resources with Debian's aapt into resources.ap_ and writes R for each package.
# Usage: android-build.sh BUILD_DIR
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."

rm -rf "$B/src"; mkdir -p "$B/src"
cp -r src/main/java/. "$B/src/"
# stand-ins for outside SDKs that are not served (see README)
[ -d stubs ] && cp -r stubs/. "$B/src/"

unpack() { # AAR_DIR CLASSES_DIR [SKIP_DIR]
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$n.aar" ] && continue
    d="$B/aar/$n"
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      # aapt 1 rejects <id name=".."/> and a format on android: attributes
      for x in "$d"/res/values*/*.xml; do
        [ -e "$x" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$x"
      done
    fi
    mkdir -p "$2"
    [ -e "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
    true
  done
}
unpack "$B/aars" "$B/classes"
unpack "$B/test-aars" "$B/test-classes" "$B/aars"

args=(); pkgs=()
for aar in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$aar" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$B/resources.ap_"

# Robolectric reads the linked resources through this file on the test class path
mkdir -p "$B/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_custom_package=com.norderel.imagedownloader\n' "$B/resources.ap_" \
  > "$B/test-classes/com/android/tools/test_config.properties"
