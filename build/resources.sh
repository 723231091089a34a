#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the main and test class paths, and makes R (for the app and each library
# package) and the resource table with Debian's aapt. Robolectric finds them through
# com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
resDirs=()
packages=()

unpack() { # unpack AAR CLASSES_DIR
    local dir=$target/aar/unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
    rm -rf "$2/META-INF"
    unpacked=$dir
}

for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    if [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
        # aapt v1 takes no <id name="x"/> in a values file.
        find "$unpacked/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resDirs+=(-S "$unpacked/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resDirs[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/qibla.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/qibla.ap_
android_custom_package=com.elnorix.qibla.finder
PROPS
