#!/bin/bash
# Unpacks the support library's AARs (their classes onto the class path), makes R and the
# resource package with Debian's aapt, and tells Robolectric where the app's resources are.
set -e
cd "$(dirname "$0")/../.."
t="${1:-$PWD/target}"
rm -rf "$t/aar-unpacked" "$t/generated-sources/aapt"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"
res=()
packages=()
for scope in main test; do
	out="$t/classes"
	[ "$scope" = test ] && out="$t/test-classes"
	for aar in "$t/aar/$scope"/*.aar; do
		[ -f "$aar" ] || continue
		dir="$t/aar-unpacked/$(basename "$aar" .aar)"
		unzip -qo "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
		if [ "$scope" = main ]; then
			[ -d "$dir/res" ] && res+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$t/generated-sources/aapt" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.JalsaVo.Fullalbum
END
