#!/usr/bin/env bash
# Build step (run by Maven's antrun in generate-sources): unpacks the AARs that Maven copied into
# target/aar, packs the app's and the libraries' resources with aapt into target/resources.ap_ and
# writes the libraries' R classes. The app's own R.java is hand-written: its ids are checked here.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar-x $T/classes $T/test-classes $T/aapt-r $T/generated-sources/r
if [ ! -f $T/aar-x/.done ]; then
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar); d=$T/aar-x/$name
    out=$T/test-classes; [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
    mkdir -p "$d"
    unzip -qo "$aar" classes.jar 'libs/*' R.txt AndroidManifest.xml 'res/*' -d "$d" || [ $? -eq 11 ]
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$out" || [ $? -eq 11 ]; }
    done
    [ "$out" = $T/classes ] || rm -rf "$d/res"
    if [ -d "$d/res" ]; then
      # AAPT1 reads neither <id name=""/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/name="android:lStar"/d' {} +
      find "$d/res" -name '*.xml' -path '*color*' -exec sed -i -E 's/ android:lStar="[^"]*"//g' {} +
    fi
  done
  touch $T/aar-x/.done
fi
res=(); pkgs=()
for d in $T/aar-x/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/aapt-r --extra-packages "$extra" --min-sdk-version 26 --target-sdk-version 34 -F $T/resources.ap_
rm -rf $T/generated-sources/r/*
(cd $T/aapt-r && find . -name R.java ! -path ./tech/belteria/kp/R.java -exec cp --parents {} ../generated-sources/r/ \;)
# The hand-written R.java must name the ids that aapt gave.
grep -o 'int [a-zA-Z_]* = 0x[0-9a-f]*' src/main/java/tech/belteria/kp/R.java | sed 's/ = /=/' | while read -r line; do
  grep -q "$line;" $T/aapt-r/tech/belteria/kp/R.java || { echo "R.java id differs from aapt's: $line" >&2; exit 1; }
done
