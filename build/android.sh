#!/bin/bash
# Android build steps Maven has no plugin for here: unpacks the AARs that Maven copied (their
# classes go to target/classes), makes R and the resource APK with aapt for Robolectric, and builds
# the native encoder stand-in stubs/jxenc into target/jni, surefire's java.library.path.
# Arguments: the build folder and the JDK home.
set -e
target=$1
java_home=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/gen" "$target/jni" "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name=.../> in values files
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/gen" -F "$target/resources.apk"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name '*.java')
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.GaldeVia.usbdisplay
PROPERTIES
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/jxenc/jxenc.c -ljpeg -o "$target/jni/libjxenc1.0.so"
