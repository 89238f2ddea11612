#!/usr/bin/env bash
# Build step (run by the pom): unpacks the support AARs, puts their classes on the class path,
# and makes R for the app and each library package, and the resource apk Robolectric reads.
set -euo pipefail
T="$1"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"
res_args=()
pkgs=()
for a in "$T"/aars/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aar/$n"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
    fi
    # androidx.test AARs come with Robolectric: test class path only
    case "$n" in
        androidx.test*) out="$T/test-aar-classes" ;;
        *) out="$T/classes" ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    case "$n" in androidx.test*) continue ;; esac
    if [ -d "$d/res/values" ]; then
        res_args+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p src/main/assets
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$FW" \
    -S src/main/res -A src/main/assets "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
