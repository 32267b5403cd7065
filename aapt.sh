#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path and compiles the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, with R classes
# for Capacitor and the AAR packages. The first commit's R classes are kept, not generated.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
args=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android

mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
unpack() { # aar, folder its classes go to; leaves it unpacked in $dir
  dir="$t/aar/unpacked/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 takes no <id name="x"/> in values
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g'
    args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.viewpager.R is the first commit's own
  if [ "$package" != androidx.viewpager ]; then packages="$packages:$package"; fi
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

rm -rf "$t/assets" && mkdir -p "$t/assets"
cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  --extra-packages "$packages" -F "$t/resources.ap_"
rm -f "$t/generated-sources/aapt/it/syvovel/exchange/R.java"

echo "android_resource_apk=$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
