#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build directory as $1. Without the Android SDK:
#  1. unzips the AARs copied to target/aar/{main-files,all-files}; classes.jar + libs/*.jar of main AARs go to
#     target/classes, of test-only AARs to target/test-classes
#  2. aapt2 compiles every AAR's res/ and src/main/res, ONE aapt2 link writes R for the app and every library
#     package (same ids everywhere; R of test-only libraries to target/generated-test-sources/r) and the
#     resources apk; -I is Debian's framework-res.apk (API 29), so android:lStar (API 31) is stripped from copies
#     of AAR res and android:foregroundServiceType (specialUse is API 34) from the manifest copy aapt2 links
#  3. com/android/tools/test_config.properties points Robolectric at the manifest and that apk
set -euo pipefail
TARGET=$1 BASE=$(pwd) PKG=com.alrevel.device_rental
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
for f in aapt2 unzip "$FRAMEWORK_RES"; do
  command -v "$f" >/dev/null || [ -f "$f" ] || { echo "android-res.sh: $f missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done

unpack() { # aar, unpack dir, class dir
  if [ ! -f "$2/.unpacked" ] || [ "$1" -nt "$2/.unpacked" ]; then
    rm -rf "$2"; mkdir -p "$2" "$3"
    unzip -qq -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$3"; done
    touch "$2/.unpacked"
  fi
}
for aar in "$TARGET"/aar/main-files/*.aar; do unpack "$aar" "$TARGET/aar/main/$(basename "$aar" .aar)" "$TARGET/classes"; done
for aar in "$TARGET"/aar/all-files/*.aar; do
  [ -f "$TARGET/aar/main-files/$(basename "$aar")" ] || unpack "$aar" "$TARGET/aar/test/$(basename "$aar" .aar)" "$TARGET/test-classes"
done

OUT=$TARGET/android-res
mkdir -p "$OUT/compiled"
overlays=() main_pkgs=() test_pkgs=()
for dir in "$TARGET"/aar/main/* "$TARGET"/aar/test/*; do
  name=$(basename "$dir") res=$dir/res
  if [ -d "$res" ] && [ -n "$(ls -A "$res")" ]; then
    flat=$OUT/compiled/$name.zip
    if [ ! -f "$flat" ] || [ "$dir/.unpacked" -nt "$flat" ]; then
      if grep -rqs 'android:lStar"' "$res"; then
        rm -rf "$OUT/patched/$name"; mkdir -p "$OUT/patched/$name"; cp -r "$res" "$OUT/patched/$name/"; res=$OUT/patched/$name/res
        grep -rls 'android:lStar"' "$res" | xargs sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g'
      fi
      aapt2 compile --dir "$res" -o "$flat"
    fi
    overlays+=(-R "$flat")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case $dir in */aar/test/*) test_pkgs+=("$pkg") ;; *) main_pkgs+=("$pkg") ;; esac
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/app.zip"
overlays+=(-R "$OUT/app.zip")   # last overlay wins: the app overrides its libraries

GEN=$TARGET/generated-sources/r GEN_TEST=$TARGET/generated-test-sources/r
rm -rf "$GEN" "$GEN_TEST"; mkdir -p "$GEN" "$GEN_TEST"
sed 's/ android:foregroundServiceType="[^"]*"//' "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
pkgs=$(printf '%s\n' "${main_pkgs[@]}" "${test_pkgs[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$TARGET/app-resources.apk" -I "$FRAMEWORK_RES" --manifest "$OUT/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" --java "$GEN" --extra-packages "$pkgs"
for pkg in $(printf '%s\n' "${test_pkgs[@]}" | sort -u); do
  printf '%s\n' "${main_pkgs[@]}" | grep -qx "$pkg" && continue
  d=${pkg//./\/}; mkdir -p "$GEN_TEST/$d"; mv "$GEN/$d/R.java" "$GEN_TEST/$d/R.java"
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/app-resources.apk
android_custom_package=$PKG
PROPS
echo "android-res.sh: R for $PKG + $pkgs"
