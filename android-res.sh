#!/bin/bash
# The resource step of an Android build: unpacks the AARs in target/aar onto the class path, links
# their resources with the app's using Debian's aapt, compiles R, and shows Robolectric the result.
set -e
cd target
mkdir -p aar-x classes test-classes/com/android/tools
res= pkgs=
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
rm -rf gen; mkdir gen
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --auto-add-overlay \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$(dirname "$PWD")/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
