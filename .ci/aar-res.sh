#!/usr/bin/env bash
# Unpacks the resources of the AARs whose classes read their own R (androidx.core's view tags, fragment,
# recyclerview...) so that aapt makes those R classes too. aapt (v1) reads <id name=".."/> as <item type="id">,
# and Debian's framework-res lacks android:lStar, which is left out of the styleables that name it.
# Usage: aar-res.sh AAR_DIR OUT_DIR; writes OUT_DIR/args (the -S options) and OUT_DIR/packages (":pkg..." list).
set -e
aars=$1; out=$2
rm -rf "$out"; mkdir -p "$out"
S=; P=
for a in androidx.core.core androidx.fragment.fragment androidx.recyclerview.recyclerview androidx.activity.activity \
	androidx.savedstate.savedstate androidx.lifecycle.lifecycle-runtime androidx.lifecycle.lifecycle-viewmodel \
	androidx.customview.customview-poolingcontainer androidx.work.work-runtime androidx.startup.startup-runtime com.github.bumptech.glide.glide; do
	f=$(ls "$aars"/$a-[0-9]*.aar)
	d=$out/$(basename "$f" .aar)
	unzip -qo "$f" 'res/*' AndroidManifest.xml -d "$d"
	find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' {} +
	S="$S -S $d/res"
	P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
echo "$S" > "$out/args"
echo "$P" > "$out/packages"
