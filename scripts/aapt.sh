#!/usr/bin/env bash
# Links the app's resources with the unpacked AARs' resources through Debian's aapt (v1), giving
# <build>/resources.ap_, the libraries' R classes and Robolectric's test_config.properties.
# The app's own R class is src/main/java/.../R.java (its ids are pinned by res/values/public.xml).
set -euo pipefail
build=$1 aars=$2
app=com.example.artzavod_gps_family_tracker
res=$build/aar-res gen=$build/generated-sources/aapt
rm -rf "$res" "$gen" && mkdir -p "$res" "$gen" "$build/test-config/com/android/tools"
args=() pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  name=$(basename "$dir")
  # framework-res.apk is API 29: leave out values-v31 and attributes it lacks; aapt v1 wants <item type="id">.
  cp -r "$dir/res" "$res/$name" && rm -rf "$res/$name"/values-v31*
  find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$res/$name")
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app" | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$build/resources.ap_" --extra-packages "$extra"
rm -f "$gen/${app//.//}/R.java"
cat > "$build/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app
PROPS
