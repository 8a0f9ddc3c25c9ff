#!/bin/bash
# Run by the build (generate-sources): puts each AAR's classes on the class path, compiles the
# app's and the libraries' resources with Debian's aapt into R and a resource file, and tells
# Robolectric where to find them.
set -e
cd "$(dirname "$0")/../.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r
RES=(-S "${APP_RES:-src/main/res}")
PKGS=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # API 29's aapt reads no <id name=".."/> and knows no android:lStar
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "${APP_MANIFEST:-src/main/AndroidManifest.xml}" "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/kardamom.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/kardamom.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=in.renroza.kardamom
PROPS
