#!/usr/bin/env bash
# Called by Maven (pom.xml). Maven puts no AAR on a class path, so this unpacks each AAR's classes
# into the output folder, and links the app's and the AARs' resources with Debian's aapt into R
# classes and a resources .ap_ that Robolectric loads (com/android/tools/test_config.properties).
#   android-build.sh main FRAMEWORK_RES_APK   # before compile
#   android-build.sh test                     # before test-compile
set -e
cd "$(dirname "$0")"
T=target

unpack() { # unpack AAR into target/aar/NAME, its classes into $2
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

if [ "$1" = main ]; then
    res=(-S src/main/res)
    packages=()
    for aar in $T/aars/*.aar; do
        unpack "$aar" $T/classes
        dir=$T/aar/$(basename "$aar" .aar)
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    done
    mkdir -p $T/generated-sources/r
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$2" \
        -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
else
    for aar in $T/test-aars/*.aar; do
        [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
    done
    mkdir -p $T/test-classes/com/android/tools
    cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valvoza.jetcontacts
EOF
fi
