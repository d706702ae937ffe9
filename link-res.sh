#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin would: unpacks the classes of each AAR
# that Maven copied to target/aar onto the class path, and links the app's resources with theirs
# through aapt into the R classes and the apk that Robolectric loads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
for a in "$t"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -q -o "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.core:androidx.room:androidx.sqlite.db:androidx.sqlite.db.framework:androidx.startup:androidx.work \
  -J "$t/generated-sources/r" -F "$t/quangia.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/quangia.apk
android_custom_package=shop.thaibinh.quangia
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
END
