#!/usr/bin/env bash
# Unpacks the aar libraries into target/classes, runs aapt over the app's and the libraries'
# resources (R classes and resources.ap_), and writes Robolectric's test_config.properties.
# Called by Maven at generate-sources; $1 = framework-res.apk for aapt's -I.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-config
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$1" --extra-packages "$extra" \
  -F $t/resources.ap_
here=$(pwd)
cat > $t/test-config/test_config.properties <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_resource_apk=$here/$t/resources.ap_
android_custom_package=com.dradetor.mobile.hospital.ymhospital
EOF
