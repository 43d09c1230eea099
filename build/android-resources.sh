#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into target/classes, or target/test-classes for
# the test-only androidx ones), makes R with aapt from src/main/res and the AARs' res, and writes
# Robolectric's test_config.properties. Called by the pom in generate-sources.
# Usage: android-resources.sh AAPT FRAMEWORK_RES_APK
set -e
aapt=$1; framework=$2; t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
S=''; P=''
for f in $t/aar-files/*.aar; do
	n=$(basename $f .aar); d=$t/aar/$n
	mkdir -p $d; unzip -qo $f -d $d
	dest=$t/classes
	case $n in androidx.*) dest=$t/test-classes;; esac
	if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $dest -x 'META-INF/*' 2>/dev/null || true; fi
	if [ $dest = $t/classes ] && [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
		S="$S -S $d/res"
		P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
	fi
done
$aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml -S src/main/res $S \
	-I $framework -J $t/generated-sources/r -F $t/resources.ap_
# The project keeps its own Manifest class; aapt's one for the <permission>s is not built.
rm -f $t/generated-sources/r/com/zenretor/android/ubwall/Manifest.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zenretor.android.ubwall\n' \
	"$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
