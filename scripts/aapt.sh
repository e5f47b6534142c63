#!/bin/sh
# Unpacks the AARs that Maven resolved, puts their classes on the class path and makes R with aapt.
# Arguments: project directory, framework-res.apk.
set -e
base="$1"; framework="$2"; target="$base/target"; main="$base/src/main"
mkdir -p "$target/classes" "$target/aar" "$target/r" "$target/test-classes/com/android/tools"
res_args=""; packages="com.quavitec.intelligent.privacy.sentinel"
n=0
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
  n=$((n + 1))
  dir="$target/aar/$n-$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  fi
  [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done
assets=""; [ -d "$main/assets" ] && assets="-A $main/assets"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" $res_args \
  -I "$framework" --extra-packages "$packages" $assets -J "$target/r" -F "$target/app.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$main/AndroidManifest.xml" "$target/app.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
