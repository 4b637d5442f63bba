#!/bin/bash
# Turns the AARs that maven-dependency-plugin copied to target/aar into what an Android build hands Robolectric:
# AAR classes in target/classes, one aapt (v1) link of app + AAR res, R classes for the app
# and every AAR package, and com/android/tools/test_config.properties.
set -eu; cd "$(dirname "$0")"; T=$PWD/target; S=()
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1); P=$APP:com.garlano.coreprovider.ads
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -q "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && S+=(-S "$d/res") && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
# aapt v1 knows no "navigation" type: graphs are compiled as xml/<name>, and navigation/<name> is an alias to it.
rm -rf "$T/nav" "$T/r"; mkdir -p "$T/nav/xml" "$T/nav/values" "$T/r" "$T/classes/com/android/tools"
cp src/main/res/navigation/*.xml "$T/nav/xml/"
for f in "$T"/nav/xml/*.xml; do n=$(basename "$f" .xml); echo "<item type=\"navigation\" name=\"$n\">@xml/$n</item>"; done |
  (echo '<resources>'; cat; echo '</resources>') > "$T/nav/values/navigation.xml"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:!navigation' \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/nav" "${S[@]}" --extra-packages "$P" -J "$T/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP" > "$T/classes/com/android/tools/test_config.properties"
