#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into target/classes,
# packages the app's res and every library's res with Debian's aapt (v1) into target/app-res.apk (which Robolectric
# reads) and compiles the library R classes from that same table. The app's own R classes (com.evvevel.app,
# com.zalnevia.flexgo.ui, com.dorrivan.lib.updater, androidx.cardview) are committed; res/values/public.xml pins their ids.
# usage: android-prep.sh <basedir> <target dir> <framework-res.apk>
set -euo pipefail
B=$1; T=$2; FW=$3
A=$T/aars; G=$T/generated-sources/aapt; C=$T/classes
mkdir -p "$C"
res_args=(); pkgs=()
for aar in "$A"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"; rm -rf "$d/jni"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$C"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$C"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows <item type="id" name="x"/> but not the newer <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$d/res")
  fi
  # an R class is only needed for libraries whose code uses resources (non-empty R.txt); cardview's R is committed
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = androidx.cardview ] || pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# androidx.core declares android:lStar (API 31) in <declare-styleable ColorStateListItem>; Debian's framework-res.apk
# (API 29) lacks it: make it an app attr of the same field name, which is then never set.
if [ "$(unzip -p "$FW" resources.arsc | grep -ac lStar)" = 0 ]; then
  sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$A"/core/res/values/values.xml
fi
# aapt v1 insists that attr is the first type (0x7f01); the committed ids have anim there and attr at 0x7f03. So the
# table is made with the two swapped and build/swap-types.py swaps them back in the table, the XML files and R.java.
R=$T/res-app; rm -rf "$R"; cp -r "$B/src/main/res" "$R"
sed -i -e 's/type="attr" \(.*\)id="0x7f03/type="attr" \1id="0x7f01/' -e 's/type="anim" \(.*\)id="0x7f01/type="anim" \1id="0x7f03/' "$R/values/public.xml"
rm -rf "$G"; mkdir -p "$G"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$R" "${res_args[@]}" \
  -J "$G" --extra-packages "$extra" \
  -F "$T/app-res.apk"
python3 "$B/build/swap-types.py" "$T/app-res.apk" "$G"
# the manifest package's R is not used: the app's R classes are committed
rm -rf "$G/com/zalnevia/muplex"
javac -nowarn --release 17 -d "$C" $(find "$G" -name R.java)
