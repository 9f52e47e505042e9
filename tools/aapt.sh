#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied, puts their classes on the class path and
# compiles the app's resources with Debian's aapt into R.java and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
pkg=com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/test-classes target/generated-sources/r target/generated-test-resources/com/android/tools
res=(-S src/main/res)
extra=()
for scope in main test; do
	[ -d target/aar-$scope ] || continue
	while IFS= read -r aar; do
		dir=target/aar-x/$(echo "${aar#target/aar-$scope/}" | tr / _)
		unzip -q -o "$aar" -d "$dir"
		into=target/classes; [ $scope = test ] && into=target/test-classes
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d "$into" -x 'META-INF/*'
		done
		[ $scope = main ] || continue
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		if [ -s "$dir/R.txt" ]; then
			extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	done < <(find target/aar-$scope -name '*.aar' | sort)
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
	-F target/resources.ap_ -A src/main/assets \
	--extra-packages "$(IFS=:; echo "${extra[*]}")" "${res[@]}"
cat > target/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$pkg
PROPS
