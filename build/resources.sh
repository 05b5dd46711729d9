#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aars, compiles the
# app's resources with every library's through Debian's aapt, writes R for the app and each library
# package, and tells Robolectric where the result is (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=()
pkgs=()
for f in $T/aars/main/*.aar $T/aars/test/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  out=$T/classes
  [[ $f == */test/* ]] && out=$T/test-classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  if [[ $f == */main/* ]] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# What aapt v1 rejects in the libraries' resources: <id name=...>, a format on android: attributes
# and ids used in a layout before the line that declares them.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# A percentage is a fraction to aapt v1, not a dimension.
for n in $(grep -rhoE '<dimen name="[^"]*">[0-9.]+%</dimen>' $T/aar | sed -E 's/<dimen name="([^"]*)".*/\1/'); do
  find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e "s#<dimen name=\"$n\">([^<]*)</dimen>#<item name=\"$n\" type=\"fraction\">\1</item>#" \
    -e "s#@dimen/$n<#@fraction/$n<#" {} +
done

aapt package -f -m --auto-add-overlay --max-res-version 30 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.quaveren.nicelock3 --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.quaveren.nicelock3
EOF
