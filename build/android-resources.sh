#!/usr/bin/env bash
# Android build step, run by Maven (pom.xml) before compiling: unpacks the Android libraries (AARs)
# that Maven copied to target/aar, puts their classes on the class path, and links the app's
# resources with Debian's aapt into R.java (for the app and for each library) and the resource
# package that Robolectric loads. Usage: android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
top=$(pwd)
t=$top/target
rm -rf "$t/aar/x" "$t/resources.ap_" "$t/generated-res" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-res/values" \
    "$t/generated-sources/r" "$t/assets/font"
res=()
packages=()
for scope in main test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    for aar in "$t"/aar/"$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$t/aar/x/$name
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id/> elements, format= on android: attrs, nor API 30+ folders.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)' -exec rm -rf {} +
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' \
                -e 's#(<attr[^>]*name="android:[^"]*")( format="[^"]*")#\1#g' {} +
            res+=(-S "$dir/res")
        fi
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$package" ] && packages+=("$package")
    done
done

# aapt v1 refuses @id/x before @+id/x: declare every id up front.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$t"/aar/x/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
        sed 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'
} > "$t/generated-res/values/ids.xml"

# Assets: the app's own, and the font that R.string.def_font names, copied from this machine.
cp -r src/main/assets/. "$t/assets/"
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$t/assets/font/Uni Ila.Sundaram-0.ttf"

extra=$(printf '%s\n' "${packages[@]}" | grep -vx com.braredex.abs | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$t/generated-res" "${res[@]}" \
    -A "$t/assets" -I "$framework" --custom-package com.braredex.abs --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$t/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.braredex.abs
PROPS
