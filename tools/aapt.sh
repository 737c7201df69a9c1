#!/bin/bash
# Unpacks the AARs into target/classes and builds R.java + target/resources.ap_ (see BUILD-NOTES.md).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=$PWD/target M=$PWD/src/main
rm -rf "$T/aar/x" "$T/aapt"
mkdir -p "$T/aar/x" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
res=() pkgs=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  n=$(basename "$a" .aar) out=$T/classes
  if [[ $a == "$T/aar/test/"* ]]; then [ -e "$T/aar/main/$n.aar" ] && continue; out=$T/test-classes; fi
  d=$T/aar/x/$n && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # android:lStar is API 31, unknown to the API-29 framework-res
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' -e 's| android:lStar="[^"]*"||' {} +
    aapt2 compile --dir "$d/res" -o "$T/aapt/$n.zip" && res+=(-R "$T/aapt/$n.zip")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
aapt2 compile --dir "$M/res" -o "$T/aapt/own.zip"
# --warn-manifest-validation: this aapt2 predates <queries> (API 30)
aapt2 link -o "$T/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$M/AndroidManifest.xml" --warn-manifest-validation --auto-add-overlay \
  "${res[@]}" -R "$T/aapt/own.zip" --java "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyrodex.fia\n' \
  "$M/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
