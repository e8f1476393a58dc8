#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar
# (classes.jar and libs/*.jar into target/classes, where the compilers and Robolectric find them),
# then links the app's and every library's resources with Debian's aapt against Android 10's
# framework-res.apk: R classes for com.evmerix and each library package, and the resource apk
# (target/resources.ap_) that Robolectric reads through test_config.properties.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
	d=$t/aar-x/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$d"
	for jar in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
	done
	# aapt knows <item type="id"> but not the newer <id> tag
	[ -d "$d/res" ] && res+=(-S "$d/res") &&
		find "$d/res" -path "*values*" -name "*.xml" -exec sed -i 's/<id name=/<item type="id" name=/' {} +
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -f $t/classes/META-INF/*.SF $t/classes/META-INF/*.RSA $t/classes/META-INF/*.DSA
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J $t/generated-sources/r -F $t/resources.ap_
