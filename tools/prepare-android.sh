#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar onto target/classes,
# generates R with Debian's aapt for the app and every library package, and writes Robolectric's
# test_config.properties. Skips the work when nothing it reads has changed.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
app=com.cysadex.cp.Telkomsel_12501
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$t/resources.ap_

if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$t/aar" tools -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi

rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r"
libs=() supportlibs=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows <item type="id"/> but not <id/>.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    case "$name" in
      com.android.support.*|android.arch.*) supportlibs+=("$dir/res") ;;
      *) libs+=("$dir/res") ;;
    esac
    packages+=("$pkg")
  fi
done

resdirs=(src/main/res "${libs[@]}" "${supportlibs[@]}")
python3 tools/merge_attrs.py "${resdirs[@]:1}"

args=()
for r in "${resdirs[@]}"; do args+=(-S "$r"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$stamp"

conf=$t/generated-test-resources/android/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$stamp
android_custom_package=$app
PROPS
