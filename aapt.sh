#!/bin/bash
# Run by Maven in generate-sources: puts the classes of the AARs that Maven copied to target/aar on
# the class path (test-only ones in test-classes) and makes R and the resource apk with Debian's aapt.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=()
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    x="$t/aar/x/$name"
    rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    if [ -f "$t/aar/main/$name.aar" ]; then
        out="$t/classes"
        [ -d "$x/res" ] && res+=(-S "$x/res")
        [ -s "$x/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
    else
        out="$t/test-classes"
    fi
    mkdir -p "$out"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=iom.hde.sysexlibrarian
END
