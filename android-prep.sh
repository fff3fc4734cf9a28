#!/bin/bash
# Unpacks the AARs' classes onto the class path, compiles the app's, Capacitor's and the libraries' resources
# with aapt into the resource APK that Robolectric reads, makes the libraries' R classes, and writes
# Robolectric's test_config.properties.
set -euo pipefail
CAP="$1"; B="$(cd "$(dirname "$0")" && pwd)"; T="$B/target"
mkdir -p "$T/aars" "$T/res" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/merged-assets"
RES=(-S "$B/src/main/res" -S "$CAP/res"); PKGS=(com.getcapacitor.android)
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aars/$n"; [ -d "$d" ] || unzip -qo "$f" -d "$d"
  out="$T/classes"; [[ $n == monitor-* ]] && out="$T/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    rm -rf "$T/res/$n"; cp -r "$d/res" "$T/res/$n"
    # Debian's aapt v1 links against API 29: it reads neither <id name=".."/> nor API 31 attributes
    rm -rf "$T/res/$n"/values-v3[1-9]*
    find "$T/res/$n" -path '*/values*' -name '*.xml' -exec sed -i -E -e '/android:lStar/d' \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$T/res/$n")
  fi
  PKGS+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
cp -r "$CAP/assets/." "$B/src/main/assets/." "$T/merged-assets/"
# Debian's framework-res is API 29, which knows no "microphone" foreground service type (API 30)
sed '/android:foregroundServiceType=/d' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" "${RES[@]}" \
  -A "$T/merged-assets" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
# the app keeps its own R class
rm "$T/generated-sources/r/ai/simba/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/merged-assets
android_custom_package=ai.simba.app
P
