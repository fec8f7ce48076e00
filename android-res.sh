#!/bin/bash
# Build step run by Maven before compiling: unpacks the androidx AARs that Maven copied to
# target/aar, puts their classes on the class path (androidx.test's monitor on the test one only),
# links src/main/res with their resources through Debian's aapt into target/appcheck.ap_ and the
# libraries' R classes, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case "$d" in *monitor*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ]; then
    # aapt 1 takes ids only in the <item type="id"> form.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/appcheck.ap_
# The hand-written R.java stays the app's one R.
rm -f $T/generated-sources/r/com/teldatec/appcheck/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.teldatec.appcheck\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/appcheck.ap_" > $T/test-classes/com/android/tools/test_config.properties
