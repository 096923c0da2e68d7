#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on the
# class path, and links the app's res with every AAR's res through aapt, which writes R.
set -euo pipefail
T=$1
P=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r" "$T/test-config"
mkdir -p "$T/aars" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools"

unpack() { # aar, classes folder
  local d="$T/aars/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  true
}
res_args=() packages=()
for a in "$T"/aar/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a" "$T/classes"
  d="$T/aars/$(basename "$a" .aar)"
  if [ -d "$d/res" ]; then
    # aapt1 reads no aapt2 <id name="x"/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    # aapt1 reads no forward @id reference, nor a format given to a framework attribute
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<attr format="[^"]*" name="(android:[^"]+)"|<attr name="\1"|g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$T"/aar-test/*.aar; do
  [ -f "$a" ] && [ ! -f "$T/aar/$(basename "$a")" ] && unpack "$a" "$T/test-aar-classes"
done

# android:lStar is newer than the framework res that Debian ships: a one-attribute package gives it.
X="$T/android-extra"
mkdir -p "$X/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$X/res/values/attrs.xml"
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -I "$FRAMEWORK" -F "$T/android-extra.apk"

extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$T/android-extra.apk" "${extra[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$T/resources.ap_" ]

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.rennovo.xyyd
PROPS
