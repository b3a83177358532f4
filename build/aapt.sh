#!/usr/bin/env bash
# Makes the R classes (app, AARs, com.talvivan.digitalized_android) and the resources APK with Debian's aapt,
# and puts each unpacked AAR's classes where javac and surefire see them.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/generated-sources/r $t/classes $t/test-classes
res=() pkgs=com.talvivan.digitalized_android
for file in $t/aar-files/*.aar; do
  name=$(basename "$file" .aar) aar=$t/aars/$name
  [ -d "$aar" ] || { mkdir -p "$aar" && unzip -qo "$file" -d "$aar"; }
  dest=$t/classes; case $name in monitor|espresso-idling-resource) dest=$t/test-classes;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $dest
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  if [ -s "$aar/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
