#!/usr/bin/env bash
# Does the Android part of the Maven build (Maven has no AAR support): unpacks the AARs that Maven
# resolved, their classes into the class directories and their res/ for aapt, then runs Debian's
# aapt to make the resource apk, the app's R and the libraries' R classes.
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
app_package=com.elveza.goldaccountcentermobile

rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$work/services/classes" "$work/services/test-classes" "$target/generated-sources/r" \
    "$target/classes" "$target/test-classes"

# unpack <aar> <class dir name>: classes.jar and libs/*.jar into that class dir, services merged
unpack() {
    local aar=$1 dest=$2 name jar service
    name=$(basename "$aar" .aar)
    mkdir -p "$work/$name"
    unzip -q -o "$aar" -d "$work/$name"
    for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$target/$dest"
        for service in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
            unzip -p "$jar" "$service" >> "$work/services/$dest/$(basename "$service")"
            echo >> "$work/services/$dest/$(basename "$service")"
        done
    done
}

main_aars=$(tr ':' '\n' < "$target/aars-main.txt")
res_args=()
packages=()
for aar in $main_aars; do
    unpack "$aar" classes
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads none of aapt2's shorthands: <id name=.../>, format on android: attrs, @id/ in layouts
        cp -r "$dir/res" "$work/res/$name"
        find "$work/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
        find "$work/res/$name" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$work/res/$name")
    fi
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager.R is kept in src/main/java
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
        packages+=("$package")
    fi
done

for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" test-classes
done
for dest in classes test-classes; do
    find "$target/$dest" -name module-info.class -delete
    rm -f "$target/$dest"/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}
    if [ -n "$(ls -A "$work/services/$dest")" ]; then
        mkdir -p "$target/$dest/META-INF/services"
        cp "$work/services/$dest"/* "$target/$dest/META-INF/services/"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    --custom-package "$app_package" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    -S "$root/src/main/res" "${res_args[@]}"
