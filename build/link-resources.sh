#!/bin/sh
# Build step run by Maven (process-sources): unpacks the AAR dependencies onto the class path,
# links the manifest, res/ and assets with Debian's aapt into target/app.ap_ (what Robolectric
# loads), and compiles the AAR libraries' R classes. R.java stays the app's only R.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/gen $T/assets && mkdir -p $T/classes $T/gen $T/assets $T/lstar/res/values

RES="-S src/main/res"
PACKAGES=""
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name=.../>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES="$RES -S $dir/res"
    fi
    if [ -f "$dir/R.txt" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done

# framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core uses.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.ap_

# The POS page, and the backend stand-in as the asset the service extracts for the ABI.
cp -r src/main/assets/. $T/assets/
cp stubs/quamefen-server $T/assets/quamefen-server-arm

aapt package -f -M src/main/AndroidManifest.xml $RES --auto-add-overlay -A $T/assets \
    -I $FRAMEWORK -I $T/lstar.ap_ -F $T/app.ap_ -m -J $T/gen --extra-packages "${PACKAGES#:}" \
    2> $T/aapt.log || { cat $T/aapt.log; exit 1; }
javac -nowarn -d $T/classes $(find $T/gen -name R.java ! -path '*/com/quamefen/*')
