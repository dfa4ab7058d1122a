#!/bin/bash
# Runs in generate-sources, after dependency:copy-dependencies copied every AAR to target/aar/.
# 1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, so javac and the tests see them;
# 2. runs Debian's aapt over the app's res and every AAR's res (app first, it wins): R.java with final
#    ids for the app and for each AAR whose R.txt is non-empty, and target/app.ap_ (resources.arsc,
#    compiled XML, AAR assets) for Robolectric's binary resource mode;
# 3. writes com/android/tools/test_config.properties, which tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "aapt.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
args=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 wants <item type="id" name="x"/>; newer AARs (lifecycle 2.3+, savedstate 1.1+) write <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    args+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then args+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# -0 "": store, don't deflate (FFmpegAndroid's 40 MB of assets cost 4.5 s to compress)
aapt package -f -m --auto-add-overlay -0 "" \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.velrera.camera
PROPS
