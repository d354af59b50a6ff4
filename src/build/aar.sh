#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs and jars that maven-dependency-plugin copied
# into target/aar, puts their classes in target/classes, and links the app's resources with the
# libraries' by Debian's aapt2 against the API-29 framework: R.java for every package that has
# resources, target/resources.ap_, and the test_config.properties that tells Robolectric of them.
set -euo pipefail
t=target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/flat && mkdir -p $t/aar/x $t/classes $t/flat $t/test-classes/com/android/tools
packages=() libs=() last=()
for f in $t/aar/*.jar; do unzip -qo $f -d $t/classes; done
for f in $t/aar/*.aar; do
    n=$(basename $f .aar) d=$t/aar/x/$n
    unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
    # The API-29 framework lacks what the -v3x/-v4x folders use, and the name android:lStar.
    rm -rf $d/res/*-v3? $d/res/*-v4?
    [ ! -f $d/res/values/values.xml ] || sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $d/res/values/values.xml
    [ ! -s $d/R.txt ] || packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    if [ -d $d/res ]; then
        aapt2 compile --dir $d/res -o $t/flat/$n.zip
        # Material overrides what its dependencies define, so it is linked last.
        case $n in material-*) last=(-R $t/flat/$n.zip) ;; *) libs+=(-R $t/flat/$n.zip) ;; esac
    fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link --auto-add-overlay -I $fw --manifest src/main/AndroidManifest.xml "${libs[@]}" "${last[@]}" \
    -R $t/flat/app.zip --java $t/generated-sources/r --extra-packages $(IFS=:; echo "${packages[*]}") \
    -o $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.quaberex.dynamicschedule
END
