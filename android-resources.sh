#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the aar libraries, makes R and the resource
# apk with aapt, and writes the test config Robolectric reads. $1 is the test classpath, $2 the
# build directory (target by default).
set -euo pipefail
cd "$(dirname "$0")"
T="${2:-$PWD/target}"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r"
res_args=() packages=()
IFS=: read -ra entries <<< "$1"
for f in "${entries[@]}"; do
  case "$f" in
    *.aar)
      name=$(basename "$f" .aar); dir="$T/aar/$name"
      if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
        out="$T/classes"; case "$f" in */androidx/test/*) out="$T/test-classes";; esac
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        values="$dir/res/values/values.xml"
        if [ -f "$values" ]; then
          sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' "$values"
        fi
      fi
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi;;
    *.apklib)
      dir="$T/apklib"
      [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$f" -d "$dir"; }
      res_args+=(-S "$dir/res"); packages+=(com.handmark.pulltorefresh.library);;
  esac
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/seltetor.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/seltetor.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.seltetor
PROPS
