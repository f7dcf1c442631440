#!/bin/bash
# Makes the AARs that maven-dependency-plugin copied to target/aars and target/test-aars usable
# by a plain JVM build, and compiles the Android resources with Debian's aapt (v1):
#   1. each AAR's classes.jar (+ libs/*.jar) -> unzipped into target/classes (test-aars: target/test-classes)
#   2. src/main/res + every AAR's res/ -> aapt -> the app's R.java, also written (--extra-packages)
#      for each package of the app's own code that names an R, and target/resources.ap_
#      (resources.arsc + compiled XML + src/main/assets); then one small R.java per AAR package
#      from its R.txt
#   3. com/android/tools/test_config.properties on the test class path: tells Robolectric where
#      the resource APK and manifest are
# usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] ||
  { echo "android-res.sh: needs Debian's packages: apt-get install aapt android-framework-res" >&2; exit 1; }
AAR=$T/aar GEN=$T/generated-sources/r
rm -rf "$AAR" "$GEN"; mkdir -p "$AAR" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# the packages of the app's own code that name an R (all take the app's R)
EXTRA=(com.bratavan com.bratavan.deck app.auth app.devices app.impression app.navigation
       app.projects.list app.sdk.devices app.sensor.ble)
S=(-S "$BASE/src/main/res"); PKGS=()
for f in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  [ -f "$f" ] || continue
  d=$AAR/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  case $f in "$T"/test-aars/*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do   # keep META-INF/*.kotlin_module: kotlinc needs them
    [ -f "$j" ] && unzip -qqo "$j" -d "$out" -x META-INF/MANIFEST.MF module-info.class 2>/dev/null
  done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(pkg "$d/AndroidManifest.xml"); [ -n "$p" ] || continue
  [ -s "$d/R.txt" ] && PKGS+=("$p:$d/R.txt")
done
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# first -S wins on duplicates
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${S[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" --output-text-symbols "$T" \
  -J "$GEN" -F "$T/resources.ap_"
for e in "${PKGS[@]}"; do   # an AAR's R: the symbols of its R.txt, with the ids aapt gave them (target/R.txt)
  p=${e%%:*}; mkdir -p "$GEN/${p//.//}"
  awk -v pkg="$p" -f "$BASE/src/build/r-from-txt.awk" "$T/R.txt" "${e#*:}" > "$GEN/${p//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$(pkg "$BASE/src/main/AndroidManifest.xml")
P
