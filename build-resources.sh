#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/dependency: unpacks them
# into target/classes, makes the R classes and target/resources.ap_ with Debian's aapt, and writes
# Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
rm -rf target/classes target/test-classes target/aar target/r
mkdir -p target/aar target/classes target/test-classes/com/android/tools target/r
res=()
packages=()
for aar in target/dependency/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  # aapt 1 does not read a few aapt2 forms
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' {} +
  find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$top/src/main/AndroidManifest.xml" "$top/target/resources.ap_" \
  > target/test-classes/com/android/tools/test_config.properties
