#!/usr/bin/env bash
# Gradle's Android steps that Maven has no plugin for: unpacks the AARs that
# maven-dependency-plugin copied (classes onto the class path, res and assets for aapt), makes R
# for the app's packages and the AARs' with Debian's aapt, and tells Robolectric where the
# merged manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
app_package=velvovan.multiplepdfmerger
app_extra=velvovan.filemanagment:velvovan.pdfpageeditor:com.velvovan.android.purchase

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android/assets"
res_args=(-S src/main/res)
packages=$app_extra
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  # AARs that only the tests bring (androidx.test) go onto the test class path.
  classes="$target/classes"
  [ -f "$target/aar/main/$name.aar" ] || classes="$target/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
  done
  [ -f "$target/aar/main/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads no <id name="x"/>, aapt2's short form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/android/assets/"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && [ "$package" != "$app_package" ] && packages="$packages:$package"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/android/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" "${res_args[@]}" \
  -A "$target/android/assets" -J "$target/generated-sources/r" \
  -F "$target/android/resources.ap_" --extra-packages "$packages"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/android/assets
android_resource_apk=$PWD/$target/android/resources.ap_
android_custom_package=$app_package
PROPERTIES
