#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class paths, makes R for the app and every library with Debian's aapt,
# and writes the resource config that Robolectric reads.
set -euo pipefail
T=target; X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res) pkgs=()
for f in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$f" .aar) out=$T/classes
  if [[ $f == $T/aar/test/* ]]; then
    [ -f "$T/aar/main/$name.aar" ] && continue
    out=$T/test-classes
  fi
  d=$X/$name
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ -d "$d/res" ] && [ $out == $T/classes ] || continue
  # aapt v1 reads neither <id name=".."/> nor format= on android: attributes, and some layouts use
  # @id/x before @+id/x: rewrite the copies and declare each library's ids from its R.txt.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  mkdir -p "$d/res/values"
  { echo '<resources>'; awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}' "$d/R.txt" 2>/dev/null; echo '</resources>'; } > "$d/res/values/aar_ids.xml"
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  --extra-packages "$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd:)" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.free.fire.total.guide
EOF
