#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes and their
# res/ folders, with Capacitor's ($1), into one aapt package, target/resources.ap_, whose R classes
# land in target/generated-sources/r.
set -e
cap=$1
out=target/generated-sources/r
mkdir -p target/classes "$out"
args=() pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf ../"$(basename "$aar")")
  (cd target/classes && jar xf ../../"$dir"/classes.jar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 refuses <id name="..."/> in values; it takes the <item type="id"> form
    sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/values.xml 2>/dev/null || true
    args+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${args[@]}" \
  -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
