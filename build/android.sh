#!/bin/sh
# Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars onto the class path,
# makes the R classes and the resource apk with Debian's aapt, and points Robolectric at the apk.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FRAMEWORK ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mkdir -p $T/classes $T/aar $T/manifest
res=""
packages=""
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
        done
        # Debian's aapt is aapt 1 with an API 29 framework.
        for values in "$dir"/res/values*/*.xml; do
            [ -f "$values" ] && sed -i -e 's/<id name=/<item type="id" name=/g' \
                -e '/<attr name="android:lStar"\/>/d' "$values"
        done
    fi
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages${packages:+:}$package"
    fi
done
# The apk's manifest also declares the activity that createComposeRule() starts.
sed 's|</application>|<activity android:name="androidx.activity.ComponentActivity"/></application>|' \
    src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/manifest/AndroidManifest.xml \
    -S src/main/res $res -I $FRAMEWORK --extra-packages "$packages" -J $T/r -F $T/resources.ap_ \
    > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
mkdir -p $T/classes/com/android/tools
echo "android_resource_apk=$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
