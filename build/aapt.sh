#!/usr/bin/env bash
# Unpacks the AARs (their classes join the build's output, as javac takes one class path),
# then makes R (app, older R package, each AAR's package) and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/r
mkdir -p "$out" target/classes
args=() pkgs=com.quameto.android.solitaires:com.mopub.mobileads.base
for file in target/aar/*.aar; do
	aar=${file%.aar}
	if [ ! -d "$aar" ]; then
		mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
		[ -f "$aar/classes.jar" ] && (cd target/classes && jar xf "../../$aar/classes.jar" && rm -rf META-INF)
	fi
	[ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
	args+=(-S "$aar/res")
	pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages "$pkgs" -J "$out" -F target/app.ap_
