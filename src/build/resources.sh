#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes beside the app's in
# target/classes, and packages the app's and the AARs' resources and the app's assets with
# Debian's aapt into target/resources.apk, the resource apk that Robolectric reads. aapt also
# writes R for the AAR packages whose classes read it; the app's own R is committed.
set -e
cd "$(dirname "$0")/../../target"
mkdir -p classes generated-sources/r
res=()
for aar in aar/*.aar
do
	dir=${aar%.aar}
	rm -rf "$dir"
	mkdir -p "$dir"
	(cd "$dir" && jar xf "../$(basename "$aar")")
	if [ -f "$dir/classes.jar" ]
	then
		(cd classes && jar xf "../$dir/classes.jar")
	fi
	if [ -d "$dir/res" ]
	then
		# aapt 10 knows no <id name=".."/> tag: write it as the item it stands for.
		find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
		res+=(-S "$dir/res")
	fi
done
aapt package -f --auto-add-overlay \
	-M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk \
	-F resources.apk -m -J generated-sources/r \
	--custom-package androidx.appcompat \
	--extra-packages androidx.appcompat.resources:androidx.core:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel
