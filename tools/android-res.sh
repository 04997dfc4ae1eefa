#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Needs Debian's aapt, aapt2, android-framework-res, unzip.
#  1. unzips every AAR that maven-dependency-plugin copied to target/aars/{main,test}:
#     classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test)
#  2. aapt2 compile: each AAR's res/, Capacitor's res/, the app's src/main/res
#  3. aapt2 link against the API-29 framework-res.apk (+ a 1-attr extension, see below) into
#     target/android-res/resources.ap_, app ids pinned to the committed R.java (--stable-ids),
#     assets packed (-A), R.java generated for every library package (target/android-res/r).
set -euo pipefail
BASE=$1 TARGET=$2 FRAMEWORK=$3
APP_PKG=app.velvotix.mobile
CAP=$BASE/node_modules/@capacitor/android/capacitor/src/main
OUT=$TARGET/android-res
rm -rf "$OUT"; mkdir -p "$OUT/flat" "$OUT/r" "$OUT/assets" "$OUT/fw-ext/res/values" "$TARGET/classes" "$TARGET/test-classes"

# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31) in its base values.xml,
# which the API-29 framework-res.apk lacks. aapt (v1) -x builds a tiny package "android" (id 0x01)
# that declares it with its real id, passed as a second -I. It is never packaged.
cat > "$OUT/fw-ext/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$OUT/fw-ext/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$OUT/fw-ext/AndroidManifest.xml" -S "$OUT/fw-ext/res" -F "$OUT/fw-ext/fw-ext.apk"

overlays=() packages=()
for scope in main test; do
  dest=$TARGET/classes; [[ $scope == test ]] && dest=$TARGET/test-classes
  for aar in "$TARGET"/aars/$scope/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar); x=$OUT/aar/$name
    mkdir -p "$x"; unzip -q -o "$aar" -d "$x" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'assets/*' 2>/dev/null || true
    # META-INF stays: Kotlin needs META-INF/*.kotlin_module
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [[ -e $j ]] && unzip -q -o "$j" -d "$dest"; done
    [[ $scope == test || ! -d $x/res ]] && continue
    aapt2 compile --dir "$x/res" -o "$OUT/flat/$name.zip"
    overlays+=(-R "$OUT/flat/$name.zip")
    packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [[ -d $x/assets ]] && cp -r "$x/assets/." "$OUT/assets/"
  done
done

aapt2 compile --dir "$CAP/res" -o "$OUT/flat/capacitor.zip"
overlays+=(-R "$OUT/flat/capacitor.zip"); packages+=(com.getcapacitor.android)
cp -r "$CAP/assets/." "$OUT/assets/"
if [[ -d $BASE/src/main/res ]]; then
  aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"
  overlays+=(-R "$OUT/flat/app.zip")          # last overlay wins: app > Capacitor > AARs
fi
if [[ -d $BASE/src/main/assets ]]; then cp -r "$BASE/src/main/assets/." "$OUT/assets/"; fi

# Pin the ids of the committed R.java: "pkg:type/name = 0x7f......" (style names: '_' -> '.')
awk -v pkg=$APP_PKG '
  /static final class [a-z]+/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $4; id = $6; sub(/;/, "", id)
    if (type == "style") gsub(/_/, ".", name)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, id
  }' "$BASE/src/main/java/${APP_PKG//.//}/R.java" | sort > "$OUT/stable-ids.txt"

aapt2 link -o "$OUT/resources.ap_" -I "$FRAMEWORK" -I "$OUT/fw-ext/fw-ext.apk" \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" \
  -A "$OUT/assets" \
  --stable-ids "$OUT/stable-ids.txt" --emit-ids "$OUT/emitted-ids.txt" \
  --java "$OUT/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --output-text-symbols "$OUT/R.txt"

# Every field of the committed R.java that the resources define must have the same id in
# aapt2's R.txt (a field no job uses has no resource); then its generated twin is dropped (the
# committed R.java is compiled instead).
awk '/static final class [a-z]+/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ { id = $6; sub(/;/, "", id); printf "int %s %s 0x%08x\n", type, $4, id }' \
  "$BASE/src/main/java/${APP_PKG//.//}/R.java" | sort > "$OUT/rjava.txt"
grep '^int ' "$OUT/R.txt" | sort > "$OUT/rtxt.txt"
moved=$(join <(awk '{print $2"/"$3, $4}' "$OUT/rjava.txt" | sort) <(awk '{print $2"/"$3, $4}' "$OUT/rtxt.txt" | sort) | awk '$2 != $3')
if [[ -n $moved ]]; then echo "R.java fields with another id in the resources:"; echo "$moved"; exit 1; fi
rm -f "$OUT/r/${APP_PKG//.//}/R.java"
echo "aapt2: $OUT/resources.ap_ ($(du -h "$OUT/resources.ap_" | cut -f1)); R.java ids honoured; R for ${#packages[@]} library packages"
