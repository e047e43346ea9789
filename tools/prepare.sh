#!/bin/sh
# Build step run by Maven in generate-sources (argument: the local Maven repository).
# Makes R.java and target/resources.ap_ with Debian's aapt, unpacks the classes of the AAR libraries
# into target/classes, and tells Robolectric where the app's resources, manifest and assets are.
set -e
repo=$1
top=$(pwd)
mkdir -p target/generated-sources/r target/classes target/aar target/test-classes/com/android/tools src/main/assets
aapt package -f -m --auto-add-overlay --extra-packages com.google.android.gms \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
unpack() { # name, path of the AAR in the repository, where its classes go
  mkdir -p "target/aar/$1"
  (cd "target/aar/$1" && jar xf "$repo/$2" classes.jar libs)
  if [ -n "$3" ]; then
    for j in "target/aar/$1/classes.jar" target/aar/"$1"/libs/*.jar; do
      [ -f "$j" ] && (cd "$3" && jar xf "$top/$j")
    done
    rm -rf "$3/META-INF"
  fi
}
unpack support-v4 com/android/support/support-v4/23.0.0/support-v4-23.0.0.aar target/classes
unpack mixpanel com/mixpanel/android/mixpanel-android/4.9.8/mixpanel-android-4.9.8.aar target/classes
unpack analytics com/google/android/gms/play-services-analytics/8.4.0/play-services-analytics-8.4.0.aar target/classes
unpack basement com/google/android/gms/play-services-basement/8.4.0/play-services-basement-8.4.0.aar target/classes
unpack monitor androidx/test/monitor/1.8.0/monitor-1.8.0.aar ""
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
END
