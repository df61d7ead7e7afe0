#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (target/classes) and links the app's and the AARs' resources with
# Debian's aapt into target/app.apk and R.java files, as a Gradle build would.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
resources=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -oq "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -oq "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows API 29 only: android:lStar (API 31) becomes a local attr, and aapt2's short
    # id form becomes the long one.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/name="android:lStar"/name="lStar"/g' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resources[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.apk"
