#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource APK with Debian's aapt.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -e "$target/aars/main/$name.aar" ] && continue; classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    dir=$target/aars/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
