#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aars and makes R with Debian's aapt.
# Classes of the app's AARs go into target/classes, those of test-only AARs into
# target/test-classes; every AAR's res is linked with the app's, and R is written for the app's
# package and each AAR's. Robolectric finds the linked resources through test_config.properties.
set -euo pipefail
base=$1 target=$2 framework=$3
out=$target/aar
rm -rf "$out"
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=() pkgs=()
for aar in $(cd "$target/aars/all" && find . -name '*.aar' | sort); do
    dir=$out/$(dirname "${aar#./}" | tr / _)
    unzip -q -o "$target/aars/all/$aar" -d "$dir"
    classes=$target/test-classes
    [ -f "$target/aars/main/$aar" ] && classes=$target/classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # androidx.core's res clashes with support-compat's in aapt v1; its R is still written.
    if [ -d "$dir/res" ] && [[ $aar != ./androidx/core/core/* ]]; then
        # aapt v1 knows no <id> tag.
        find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.galbevel.watchdog
PROPS
