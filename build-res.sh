#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aarfiles, links the app's manifest, res/ and
# assets with theirs through Debian's aapt (R for each package and the resource apk that Robolectric loads),
# and puts the AARs' classes.jar into target/classes.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
S=(-S src/main/res); PK=()
for f in $T/aarfiles/*.aar; do
  n=$(basename $f .aar); d=$T/aar/$n; unzip -q -o $f -d $d classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true
  [ $n = monitor ] && continue
  unzip -q -o $d/classes.jar -d $T/classes
  [ -n "$(find $d/res -type f 2>/dev/null | head -1)" ] && S+=(-S $d/res)
  PK+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
EXTRA=$(printf '%s\n' "${PK[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$EXTRA" -M src/main/AndroidManifest.xml "${S[@]}" \
  -A src/main/assets -I $FW -J $T/gen -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dranefen.launcher\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
