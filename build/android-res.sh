#!/usr/bin/env bash
# Does the Android build's library and resource steps for Maven, run from the pom in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied to target/aar (classes onto the class path),
# then links the app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_
# (with Capacitor's assets) and generates the libraries' R classes. Argument: Capacitor's src/main.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=$1
out=target/aar/unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r

res_args=(-S src/main/res -S "$capacitor/res")
packages=
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  for aar in target/aar/"$scope"/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # This aapt knows neither android:lStar (API 31) nor aapt2's <id name=.../> tags.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.coordinatorlayout keeps its checked-in R class.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then
      packages+=:$package
    fi
  done
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
