#!/usr/bin/env bash
# Android build step run by pom.xml (generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the main or test class path, patches their res for Debian's
# aapt, then runs aapt for R (the app, Capacitor and every library package) and the resource APK
# (target/resources.ap_) that Robolectric loads, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1 framework=$2 capacitor=$3
t=$base/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar" "$t/assets"
packages=com.getcapacitor.android
res=(-S "$base/src/main/res" -S "$capacitor/res")
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$t/classes
  if [[ $aar == "$t/aars/test/"* ]]; then
    [[ -e $t/aars/main/$name.aar ]] && continue
    dest=$t/test-classes
  fi
  dir=$t/aar/$name
  if [[ ! -e $dir/.done ]]; then
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [[ -d $dir/res ]]; then
      # Debian's aapt is older than these libraries: drop the API 31 attribute, use old id syntax.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  if [[ $dest == "$t/classes" ]]; then
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [[ -n $pkg ]] && packages+=":$pkg"
  fi
done
cp -r "$capacitor/assets/." "$t/assets/"
[[ -d $base/src/main/assets ]] && cp -r "$base/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$t/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$packages"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=ai.dorrivo.justworkemail
CONFIG
