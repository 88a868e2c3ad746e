#!/usr/bin/env bash
# Run by Maven in generate-sources: AndroidX POMs do not resolve transitively and Maven puts no AAR
# on a class path, so this fetches the libraries flat, unzips their classes into the class paths
# and runs Debian's aapt for target/resources.ap_ and the libraries' R (the app's R is R.java).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
MAIN=(
    androidx.activity:activity{,-compose,-ktx}:1.9.3:aar androidx.annotation:annotation-experimental:1.4.1:aar
    androidx.annotation:annotation-jvm:1.8.1:jar androidx.arch.core:core-common:2.2.0:jar
    androidx.arch.core:core-runtime:2.2.0:aar androidx.autofill:autofill:1.0.0:aar
    androidx.collection:collection-{jvm,ktx}:1.4.4:jar androidx.compose.animation:animation{,-core}-android:1.7.0:aar
    androidx.compose.foundation:foundation{,-layout}-android:1.7.0:aar
    androidx.compose.material:material-icons-core-android:1.6.0:aar
    androidx.compose.material:material-ripple-android:1.7.0:aar androidx.compose.material3:material3-android:1.3.2:aar
    androidx.compose.runtime:runtime{,-saveable}-android:1.7.8:aar
    androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:1.7.8:aar
    androidx.concurrent:concurrent-futures:1.1.0:jar androidx.core:core{,-ktx}:1.13.1:aar
    androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar
    androidx.graphics:graphics-path:1.0.1:aar androidx.interpolator:interpolator:1.0.0:aar
    androidx.lifecycle:lifecycle-common-{java8,jvm}:2.8.7:jar
    androidx.lifecycle:lifecycle-{livedata-core,process,viewmodel-ktx,viewmodel-savedstate}:2.8.7:aar
    androidx.lifecycle:lifecycle-{runtime,runtime-compose,runtime-ktx,viewmodel}-android:2.8.7:aar
    androidx.profileinstaller:profileinstaller:1.3.1:aar androidx.savedstate:savedstate{,-ktx}:1.2.1:aar
    androidx.startup:startup-runtime:1.1.1:aar androidx.tracing:tracing:1.1.0:aar
    androidx.versionedparcelable:versionedparcelable:1.1.1:aar com.google.guava:listenablefuture:1.0:jar
    org.jetbrains.kotlinx:atomicfu:0.17.0:jar
)
TEST=(
    androidx.compose.ui:ui-test{,-junit4}-android:1.7.6:aar androidx.test:annotation:1.0.1:aar
    androidx.test:core:1.5.0:aar androidx.test:monitor:1.8.0:aar androidx.test.espresso:espresso-core:3.5.0:aar
    androidx.test.espresso:espresso-idling-resource:3.5.0:aar org.hamcrest:hamcrest-library:1.3:jar
    javax.inject:javax.inject:1:jar org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0:jar
)

# fetch NAME CLASSES ARTIFACT...: copies the artifacts into target/libs/NAME, unzips their classes.
fetch() {
    local name=$1 dir=$T/libs/$1 classes=$2
    shift 2
    mkdir -p "$dir" "$classes"
    {
        echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>$name</artifactId><version>1</version><dependencies>"
        for coordinate in "$@"; do
            IFS=: read -r group artifact version type <<<"$coordinate"
            echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
        echo "</dependencies></project>"
    } >"$dir/pom.xml"
    (cd "$dir" && mvn -q -B -f pom.xml -Dstyle.color=never dependency:copy-dependencies -DoutputDirectory=. -Dmdep.stripVersion=true)
    for jar in "$dir"/*.jar; do unzip -qo "$jar" -d "$classes"; done
    for aar in "$dir"/*.aar; do
        local out=$dir/$(basename "$aar" .aar)
        unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$out" &>/dev/null || true
        [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes"
    done
    rm -f "$classes/module-info.class" "$classes"/META-INF/versions/*/module-info.class
}

[ -f "$T/libs/done" ] || {
    fetch main "$T/classes" "${MAIN[@]}"
    fetch test "$T/test-classes" "${TEST[@]}"
    touch "$T/libs/done"
}

# aapt v1 rejects <id name="x"/> and android:lStar (API 31) in the libraries' res: mend copies.
res=(-S src/main/res)
packages=()
for lib in "$T"/libs/main/*/; do
    [ -d "$lib/res" ] || continue
    find "$lib/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item name="\1" type="id"\/>/g; /android:lStar/d' {} +
    res+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/r" && mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$T/r/com/valrotro/jerv/R.java"
# androidx.core reads this field, which aapt v1 cannot make from the dropped attribute.
sed -i -E 's/(int ColorStateListItem_lStar = ([^;]*);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
    "$T/r/androidx/core/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" >"$T/test-classes/com/android/tools/test_config.properties"
