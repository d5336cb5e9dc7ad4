#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# compiles the app's resources with theirs in Debian's aapt into R classes and a resource apk,
# and tells Robolectric where the manifest and that apk are.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
rm -rf "$out/aar/unpacked" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=(-S src/main/res)
packages=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
    dir=$out/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes=$out/classes
    [[ $aar == */aar/test/* ]] && classes=$out/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [[ $aar == */aar/main/* ]] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.apk"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=my.hup.com.skillmon
EOF
