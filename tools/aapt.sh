#!/usr/bin/env bash
# Unpacks the aars (target/aar-files) and puts their classes into target/classes, then makes R
# (for the app and each library package) and the binary resource file Robolectric reads, in one
# aapt call over the app's resources and those of the aars.
set -euo pipefail
args=() packages=()
mkdir -p target/classes target/generated-sources/r
for file in target/aar-files/*.aar; do
  aar="target/aars/$(basename "$file" .aar)"
  rm -rf "$aar" && mkdir -p "$aar"
  (cd "$aar" && jar xf "$OLDPWD/$file")
  [ -f "$aar/classes.jar" ] && (cd target/classes && jar xf "$OLDPWD/$aar/classes.jar")
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F target/app.ap_
