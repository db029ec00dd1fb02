#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes, res for linking) and links the app's
# resources with Debian's aapt into target/app.ap_, writing the R classes into target/generated-sources/aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/aapt $T/assets
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt $T/assets
res=() packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        # aapt v1 takes ids only as <item type="id">.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
for aar in $T/test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d $T/test-aars/unpacked && unzip -qo $T/test-aars/unpacked/classes.jar -d $T/test-classes
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -x -M build/framework-ext/AndroidManifest.xml -S build/framework-ext/res -F $T/framework-ext.apk
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
    -I $T/framework-ext.apk -I $FRAMEWORK -J $T/generated-sources/aapt \
    --extra-packages "$packages" -F $T/app.ap_
# The app's own R stays the one in src/main/java.
rm -f $T/generated-sources/aapt/com/garvora/chat/R.java
