#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs through Debian's aapt, generates the
# libraries' R classes, puts the AARs' classes on the class path (target/classes) and points
# Robolectric at the linked resources.
set -euo pipefail
target=target
aars=$target/aars
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$aars"
for aar in "$target"/aar-files/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done

res_args=()
packages=()
for dir in "$aars"/*/; do
    dir=${dir%/}
    if [ -d "$dir/res" ] && [ ! -f "$dir/.fixed" ]; then
        # Three textual changes that Debian's aapt needs in the libraries' resources.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' {} +
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's{(<declare-styleable.*?</declare-styleable>)}{my $s=$1; $s=~s/<attr([^>]*?) format="[^"]*"([^>]*?name="android:)/<attr$1$2/g; $s=~s/<attr([^>]*?name="android:[^"]*")([^>]*?) format="[^"]*"/<attr$1$2/g; $s}gse' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        touch "$dir/.fixed"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

rm -rf "$gen" && mkdir -p "$gen" "$target/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The app's own R stays the given src/main/java/com/valvolin/trailmark/R.java.
rm -f "$gen/com/valvolin/trailmark/R.java"

mkdir -p "$target/classes"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
done

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_merged_assets=$PWD/$target/assets
android_custom_package=com.valvolin.trailmark
PROPS
