#!/usr/bin/env bash
# Prepares the Android parts that Maven can't: unpacks the AAR libraries (classes for javac,
# res for aapt), runs Debian's aapt to make R and the resource apk, and tells Robolectric
# where that apk is. Called by the pom in generate-sources; arguments: the target folder, the project folder.
set -euo pipefail
target=$1; base=$2
aars=$target/aar; gen=$target/generated-sources/r
rm -rf "$aars/x" "$gen"; mkdir -p "$aars/x" "$gen" "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools"
res_args=(); pkgs=()
for f in "$aars"/all/*.aar; do
  name=$(basename "$f" .aar); dir=$aars/x/$name
  mkdir -p "$dir"; unzip -q -o "$f" -d "$dir"
  # main libraries go with the app's classes, test-only ones on the tests' class path (surefire)
  if [ -f "$aars/main/$name.aar" ]; then out=$target/classes; else out=$target/aar-test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ -f "$aars/main/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt reads only aapt1 forms: rewrite the three aapt2-only ones
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.syvorio.jigsawgenius\n' "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
