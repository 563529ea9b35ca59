#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs onto the class path, makes R and BuildConfig
# with Debian's aapt, and copies the sources that build/excluded.txt does not leave out.
set -euo pipefail
mode=$1
T=target
A=$T/android
mkdir -p $A/aar

unpack() { # unpack AARs of $1 into class dir $2 (skipping those that main already took)
  local dir=$1 classes=$2
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    local name; name=$(basename "$aar" .aar)
    [ "$dir" != $T/aar/main ] && [ -f $T/aar/main/$name.aar ] && continue
    local out=$A/aar/$name
    [ -f "$out/.done" ] && [ -f "$classes/.$name" ] && continue
    rm -rf "$out" "$out.tmp"; mkdir -p "$out" "$out.tmp"
    unzip -q -o "$aar" -d "$out.tmp" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 'assets/*' 2>/dev/null || true
    for jar in "$out.tmp"/classes.jar "$out.tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    for f in AndroidManifest.xml R.txt res assets; do [ -e "$out.tmp/$f" ] && mv "$out.tmp/$f" "$out/"; done
    rm -rf "$out.tmp"
    # aapt v1 does not know aapt2's <id name="x"/>
    [ -d "$out/res" ] && find "$out/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
    touch "$out/.done" "$classes/.$name"
  done
}

if [ "$mode" = test ]; then
  unpack $T/aar/test $T/test-classes
  rm -rf $T/test-classes/io/github/zenvevio
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$A/app.ap_
android_custom_package=io.github.zenvevio.cloudstream
PROPS
  exit 0
fi

unpack $T/aar/main $T/classes
# The app's own classes are compiled afresh, so a file taken out of the build leaves nothing behind.
rm -rf $T/classes/io/github/zenvevio $T/classes/io/github/dordatec $T/classes/com/elvarex $T/classes/org/schabi

# Resources: R for the app and for each library, the resource apk Robolectric loads.
gen=$T/src/gen
stamp=$A/app.ap_
if [ ! -f "$stamp" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml build/prepare.sh build/library-r.py -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$gen" $A/assets $A/symbols; mkdir -p "$gen" $A/assets $A/symbols $A/ext/res/values
  # android:lStar (API 31) is missing from Debian's framework-res: a tiny extension apk declares it
  cat > $A/ext/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > $A/ext/res/values/attrs.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
  aapt package -f -x -M $A/ext/AndroidManifest.xml -S $A/ext/res -I /usr/share/android-framework-res/framework-res.apk -F $A/framework-ext.apk 2>/dev/null
  res=(); [ -d src/main/res ] && res+=(-S src/main/res)
  for d in $A/aar/*/res; do res+=(-S "$d"); done
  [ -d src/main/assets ] && cp -r src/main/assets/. $A/assets/
  for d in $A/aar/*/assets; do cp -rn "$d"/. $A/assets/; done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -I $A/framework-ext.apk \
    "${res[@]}" -A $A/assets -J "$gen" --output-text-symbols $A/symbols -F "$stamp" 2>&1 \
    | grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'beyond type entryCount' -e '^$' || true
  [ -f "$stamp" ] || { echo "aapt failed" >&2; exit 1; }
  python3 build/library-r.py $A/symbols/R.txt "$gen" $A/aar/*/
  mkdir -p "$gen/io/github/zenvevio/cloudstream"
  cat > "$gen/io/github/zenvevio/cloudstream/BuildConfig.java" <<'JAVA'
package io.github.zenvevio.cloudstream;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.zenvevio.cloudstream";
    /** Id of the build this APK came from; blank for a local build. */
    public static final String BUILD_ID = "";
}
JAVA
fi

# Sources: src/main/java and stubs/ less the files left out of the build (stubs/host, the host's stand-ins
# as Robolectric shadows, builds with the tests; stubs/plugin, the stand-in plug-in, builds on its own).
python3 - <<'PY'
import os, shutil
out = {"src/main/java": "target/src/main", "stubs": "target/src/stubs"}
skip = {l.split()[0] for l in open("build/excluded.txt") if l.strip() and not l.startswith("#")}
for src, dst in out.items():
    shutil.rmtree(dst, ignore_errors=True)
    os.makedirs(dst, exist_ok=True)
    if not os.path.isdir(src):
        continue
    for root, _, files in os.walk(src):
        for f in files:
            p = os.path.join(root, f)
            if p in skip or p.startswith(("stubs/host/", "stubs/plugin/")) or not f.endswith((".kt", ".java")):
                continue
            q = os.path.join(dst, os.path.relpath(p, src))
            os.makedirs(os.path.dirname(q), exist_ok=True)
            shutil.copy2(p, q)
PY
