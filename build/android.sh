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
    # unzip exits 11 where a jar has no META-INF to leave out.
    [ ! -f "$jar" ] || unzip -oq "$jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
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

# The update job's fixtures (target/release): an update APK of this app with a higher version,
# signed by a key made here, the same APK signed by another key, another app's APK signed by the
# first key, and the HTTPS key, trust store and hosts file that point the release server's names
# at the stand-in on this machine.
release=$target/release
mkdir -p "$release"
key() {
  [ -f "$release/$1.p12" ] || keytool -genkeypair -keystore "$release/$1.p12" -storetype PKCS12 -storepass changeit \
    -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}" 2>/dev/null
}
key signer Prinero
key other Other
key server release-host.example -ext SAN=dns:release-host.example,dns:app-mirror.example
keytool -exportcert -keystore "$release/signer.p12" -storepass changeit -alias signer -file "$release/signer.der" 2>/dev/null
keytool -exportcert -keystore "$release/server.p12" -storepass changeit -alias server -file "$release/server.der" 2>/dev/null
rm -f "$release/trust.p12"
keytool -importcert -noprompt -keystore "$release/trust.p12" -storetype PKCS12 -storepass changeit -alias server \
  -file "$release/server.der" 2>/dev/null
printf '127.0.0.1 localhost release-host.example app-mirror.example\n' > "$release/hosts"
update() {
  aapt package -f -M "$base/src/main/AndroidManifest.xml" -I "$framework" -S "$base/src/main/res" \
    --version-code 2 --version-name 1.1.0 --replace-version "$@"
}
update -F "$release/unsigned.apk"
update --rename-manifest-package org.other.app -F "$release/foreign.apk"
sign() { apksigner sign --v4-signing-enabled false --ks "$release/$1.p12" --ks-pass pass:changeit --out "$release/update-$2.apk" "$release/$3"; }
sign signer signer unsigned.apk
sign other other unsigned.apk
sign signer foreign foreign.apk
