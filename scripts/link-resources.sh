#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put the AARs into target/aar.
# Puts each AAR's classes on the class path (androidx.test's on the test class path), links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ (the apk
# that Robolectric reads, with the assets) and writes R for Capacitor's and the AARs' packages.
# de.tormeria.app.R is the app's own file in src/main/java: aapt writes none.
set -eu
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/assets $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $d in */androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ $out = $t/classes ] && [ -d "$d/res" ] || continue
  # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -F $t/resources.ap_ \
  -m -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
