#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt, as the Android build would: unpacks the AARs
# that Maven copied to target/aar (their classes.jar into target/classes), links the app's res,
# Capacitor's res and the AARs' res against the framework into target/resources.ap_, writes R for
# the library packages and points Robolectric at the package, the manifest and the merged assets.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" && mkdir -p "$out/aar" "$out/r" "$out/assets" target/classes target/test-classes/com/android/tools
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$top/$aar")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "$top/$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
# aapt knows the framework of API 29: attributes added later are dropped from the library res.
# This aapt wants ids in values as <item type="id">.
grep -rl '<id name=' "$out/aar" --include=*.xml | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
newer='android:(lStar)'
grep -rlE "$newer" "$out/aar" --include=*.xml | xargs -r sed -i -E \
  -e "s/ ?$newer=\"[^\"]*\"//g" -e "/<attr name=\"$newer\"\/>/d" -e "/<item name=\"$newer\">.*<\/item>/d"
cp -r "$capacitor/assets/." "$out/assets/"
[ ! -d src/main/assets ] || cp -r src/main/assets/. "$out/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out"
# This aapt writes one R.java whatever the packages: each library package gets a copy. The app's
# own R is the committed one, whose ids public.xml pins.
for package in ${packages//:/ }; do
  mkdir -p "$out/r/${package//.//}"
  sed "s/^package .*;/package $package;/" "$out/R.java" > "$out/r/${package//.//}/R.java"
done
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$out/assets
android_custom_package=com.oblelia.seeker
PROPS
