#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# (classes into target/classes, test-only ones into target/test-classes), builds one resource table
# and the R classes of every library with Debian's aapt, checks that the app's ids are those of the
# committed R.java, and tells Robolectric where the resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/generated-sources/r"
res_args=(-S src/main/res)
packages=()

unpack() { # $1 the AAR, $2 the classes folder
  local tmp="$T/aar/x/$(basename "$1" .aar)"
  mkdir -p "$tmp"
  unzip -q -o "$1" -d "$tmp"
  for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ -d "$tmp/res" ]; then
    # aapt v1 reads no <id name=".."/>, and API 29 knows no android:lStar
    find "$tmp/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' \
      -e '/<item name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
    res_args+=(-S "$tmp/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
}

for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  if [ ! -f "$T/aar/main/$(basename "$aar")" ]; then unpack "$aar" "$T/test-classes"; fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The committed R.java stays the app's R: aapt's table must give each of its ids.
ids() { sed -E 's/ *= */=/' "$1" | awk '/static final class/ { c = $5 }
  match($0, /static int [A-Za-z0-9_]+=0x[0-9a-f]+/) { print c "." substr($0, RSTART + 11, RLENGTH - 11) }'; }
generated="$T/generated-sources/r/cz/ixlerel/obd/R.java"
differ=$(comm -23 <(ids src/main/java/cz/ixlerel/obd/R.java | sort) <(ids "$generated" | sort))
if [ -n "$differ" ]; then
  echo "aapt gave other ids than the committed R.java: $differ" >&2
  exit 1
fi
rm "$generated"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cz.ixlerel.obd
PROPS
