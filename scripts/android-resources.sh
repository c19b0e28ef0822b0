#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the support-library AARs on the class path, links the
# app's resources with theirs through Debian's aapt, builds the empty native library that
# UnlistrApp loads, and tells Robolectric where the compiled app is.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
unpack() {  # $1 = folder of AARs, $2 = where their classes go
	mkdir -p "$2"
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aar/$(basename "$aar" .aar)"
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
		if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
	done
}
unpack "$aars/main" "$target/classes"
lib_res=("${res_args[@]}")
unpack "$aars/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/native"
aapt package -f -m --auto-add-overlay \
	--extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
	-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${lib_res[@]}" \
	-A "$base/src/main/assets" -I "$framework" \
	-J "$target/generated-sources/r" -F "$target/resources.apk"

# The stand-in for Chilkat's native part: an empty library, so System.loadLibrary("chilkat") runs.
gcc -shared -fPIC -x c /dev/null -o "$target/native/libchilkat.so"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.priveDex
PROPS
