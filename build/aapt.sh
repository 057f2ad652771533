#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes) and links the app's and the AARs' resources with Debian's aapt into R.java
# (app and library packages) and target/resources.ap_, the file Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in $(find "$out/aar-files" -name '*.aar'); do
  dir="$out/aars/${aar#$out/aar-files/}"
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
done
for jar in $(find "$out/aars" -name classes.jar -o -path '*/libs/*.jar'); do
  (cd "$out/classes" && unzip -qo "$OLDPWD/$jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ])  # 11: only META-INF
done
res_args=()
for d in $(find "$out/aars" -type d -path "*.aar/res" | sort); do
  [ -n "$(ls -A "$d")" ] && res_args+=(-S "$d")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.recyclerview:android.support.v7.cardview:android.support.mediacompat \
  -F "$out/resources.ap_"
