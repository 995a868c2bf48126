#!/bin/bash
# Links the app's resources with Capacitor's and the AARs' through Debian's aapt, and puts the
# AARs' classes where javac and surefire see them. Maven runs it before compiling.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes"

resources=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aars/*.aar; do
	dir="$target/aar/$(basename "$aar" .aar)"
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
	done
	if [ -d "$dir/res" ]; then
		# aapt v1 does not take <id name="x"/>.
		find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
		resources+=(-S "$dir/res")
	fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"

# The app's R.java is checked in with fixed ids, which res/values/public.xml pins; aapt writes
# only the libraries' R classes.
aapt package -f -m --auto-add-overlay --non-constant-id \
	-M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	"${resources[@]}" \
	-A "$target/assets" \
	-J "$target/generated-sources/r" \
	-F "$target/app.ap_" \
	--custom-package com.getcapacitor.android \
	--extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
