#!/usr/bin/env bash
# Does the Android build's part that Maven lacks: unpacks the AARs that the dependency plugin
# copied (classes into the output folders, main ones to classes, test-only ones to test-classes),
# links the app's and the libraries' resources with Debian's aapt into one resource APK, writes
# the R classes, and tells Robolectric where the manifest and the APK are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
rm -rf "$aar/x" "$target/generated-sources/r"
mkdir -p "$aar/x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=com.unity3d.player
res=()
for file in "$aar"/test/*.aar; do
  name=$(basename "$file" .aar)
  dir=$aar/x/$name
  unzip -qo "$file" -d "$dir"
  out=$target/test-classes
  [ -f "$aar/main/$name.aar" ] && out=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # Debian's aapt is API 29: it knows neither <id name=.../> nor android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvovan.metaworld
PROPS
