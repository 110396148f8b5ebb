#!/usr/bin/env bash
# Compiles the app's resources together with every AAR's res/ into one resource package, which
# Robolectric loads (src/test/resources/com/android/tools/test_config.properties), and writes the
# R classes of the AAR packages, whose code reads them at run time, with the same ids.
# Usage: aapt.sh PROJECT_DIR BUILD_DIR   (run by pom.xml after the AARs are copied)
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/test-manifest" "$out/aapt"
# the tests' manifest: the app's, with the activity that Compose's test rule starts (ui-test-manifest)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$out/test-manifest/AndroidManifest.xml"
# Debian's aapt knows the framework of API 29, which has no foregroundServiceType "specialUse"
sed 's/ android:foregroundServiceType="specialUse"//' "$out/test-manifest/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
dirs=() packages=()
for aar in "$out"/aars-all/*.aar; do
  dir="$out/aar-res/$(basename "$aar" .aar)"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # attributes of frameworks newer than API 29 that styleables name: left out, as on older SDKs
    # and <id> tags written as aapt2 allows, in the form that aapt reads
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    dirs+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${dirs[@]}" \
  -I "$framework" -F "$out/resources.ap_" -J "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the app's own R class is src/main/java/dev/fenvotix/todo/R.java, with the same ids
rm -f "$out/generated-sources/r/dev/fenvotix/todo/R.java"
