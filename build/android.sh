#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes into target/classes,
# and runs Debian's aapt once: R for the app and for each AAR's package, and the resource
# package target/resources.ap_ that Robolectric loads. $1: the build folder (default target).
set -e
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/assets"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$t/classes/META-INF"
# Robolectric's own AARs (androidx.test) go only on the test class path.
mkdir -p "$t/test-classes"
for a in "$t"/aar-test/*.aar; do
    (cd "$t/test-classes" && jar xf "$a" classes.jar && jar xf classes.jar && rm classes.jar)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
