#!/bin/bash
# Called by the pom (generate-sources), after dependency:copy-dependencies has put every
# AAR in target/aar/. Unzips them, puts their classes on the class path (target/classes),
# compiles app + library resources with Debian's aapt into R.java and target/resources.ap_,
# and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
pkgs=()
for f in $T/aar/*.aar; do
  aar=${f%.aar}/
  rm -rf "$aar" && unzip -qo "$f" -d "$aar"
  case $f in */androidx.test.*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac  # Robolectric's AARs: tests only
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest; fi
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res+=(-S "${aar}res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n1)")
  fi
done
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
