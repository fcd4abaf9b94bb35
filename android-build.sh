#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that dependency:copy brought, makes R and
# the resource package with Debian's aapt, builds the native stand-ins in stubs/native and writes
# the test_config.properties through which Robolectric finds the app.
# Arguments: the build directory and the JDK's home.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
jdk=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"

res=(-S "$here/src/main/res")
packages=com.garrotix.filebrowser
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes"
    done
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done

aapt package -f -m --auto-add-overlay -M "$here/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"

for src in "$here"/stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$name.so" "$src" -lm
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.mivoro.a360tube.a360tube
PROPS
