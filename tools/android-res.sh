#!/bin/bash
# Run by the build (generate-sources): puts the AARs' classes on the class path, makes one R for the
# app and every library with Debian's aapt, packs the resource APK and writes Robolectric's
# test_config.properties. Needs the packages aapt, android-framework-res and unzip.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_dirs=()
packages=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    unzip -qo "$aar" -d "$dir"
    # Test-only AARs go to the test class path.
    out=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ]; then
        # This aapt reads no <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# android:lStar (API 31) is newer than this aapt's framework: declare it at its real id.
L=$X/lstar
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk"

# The manifest packed in the APK is the one Robolectric reads: the app's, with the test activities.
sed "/<\/application>/e grep '<activity' src/test/AndroidManifest.xml" \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
    -M "$T/AndroidManifest.xml" -S src/main/res "${res_dirs[@]}" \
    -I "$FW" -I "$L/lstar.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.apk"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$T/AndroidManifest.xml
android_custom_package=com.talvetix.v2
PROPS
