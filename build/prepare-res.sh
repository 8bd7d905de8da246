#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project root,
# after maven-dependency-plugin has copied every AAR to target/aar.
#  1. unpack each AAR; its classes.jar and libs/*.jar go into target/classes
#     (test-scope AARs, group androidx.test*, into target/test-classes);
#  2. patch the copies of the library res that Debian's aapt 10 rejects;
#  3. aapt: R classes (app + each library package) into target/generated-sources/r
#     and the resource APK target/resources.ap_;
#  4. com/android/tools/test_config.properties tells Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  unzip -q -o "$aar" -d "$d"
  case $name in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt 10: no format= on android: attrs in declare-styleable; <id name=".."/> must be <item type="id" .../>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  # An R class for every library that has resources; androidx.cardview's R is in src/main/java.
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.cardview ]; then pkgs+=("$pkg"); fi
done

app=()
[ -d src/main/res ] && app+=(-S src/main/res)
[ -d src/main/assets ] && app+=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  "${app[@]}" "${res[@]}" --extra-packages "$extra" -0 sqlite \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.calravel
EOF
