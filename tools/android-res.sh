#!/usr/bin/env bash
# Called by exec-maven-plugin in the generate-sources phase (see pom.xml), after
# maven-dependency-plugin has copied every AAR dependency (Maven resolves them
# transitively) into
#   target/aar/main/*.aar  (compile + runtime scope AARs)
#   target/aar/test/*.aar  (test-only AARs: androidx.test:monitor, ...)
# It
#   1. unzips each AAR and puts its classes.jar (and libs/*.jar) on the class
#      path by extracting it into target/classes (main) or target/test-classes
#      (test) -- both directories are on Maven's class paths already;
#   2. runs Debian's aapt over src/main/res + every AAR's res/, against the
#      API-29 framework-res.apk, producing
#        target/generated-sources/aapt/**/R.java  (app package + --extra-packages)
#        target/aapt/resources.ap_                (binary resources for Robolectric)
#        target/aapt/R.txt                        (text symbols, for reference)
# Usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail

base=${1:?basedir}
out=${2:?build dir}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt_bin=${AAPT:-aapt}

manifest=$base/src/main/AndroidManifest.xml
app_res=$base/src/main/res
app_assets=$base/src/main/assets
gen=$out/generated-sources/aapt
apk_dir=$out/aapt

command -v "$aapt_bin" >/dev/null || { echo "android-res.sh: '$aapt_bin' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

# ---- 1. unzip the AARs; their classes onto the class path --------------------
# maven-dependency-plugin copied the .aar files to target/aar/{main,test}/;
# each is unzipped to target/aar/{main,test}/<file-name-without-.aar>/.
extract_aars() { # <aar-dir> <classes-dest>
  local dir=$1 dest=$2 f x j
  [ -d "$dir" ] || return 0
  mkdir -p "$dest"
  for f in "$dir"/*.aar; do
    [ -f "$f" ] || continue
    x=${f%.aar}
    if [ ! -d "$x" ] || [ "$f" -nt "$x" ]; then
      rm -rf "$x" && mkdir -p "$x" && unzip -qo "$f" -d "$x"
      # Make the AAR's res/ digestible for Debian's aapt v1: aapt2-only shorthand, rejected by aapt v1 ("Found tag id where item
      #     is expected"; lifecycle 2.3+, savedstate 1.1+):
      #       <id name="x"/>  ->  <item type="id" name="x"/>
      if [ -d "$x/res" ]; then
        find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          {} +
      fi
    fi
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$dest"   # -o overwrite, -q quiet
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"   # the last jar's manifest; not ours
}
extract_aars "$out/aar/main" "$out/classes"
extract_aars "$out/aar/test" "$out/test-classes"

# ---- 2. resources ---------------------------------------------------------
res_args=(-S "$app_res")
pkgs=()
for d in "$out"/aar/main/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    res_args+=(-S "${d}res")
  fi
  # A library needs its own R class if its R.txt is non-empty (its classes
  # reference <lib package>.R.* fields that only the app build generates).
  if [ -s "${d}R.txt" ] && [ -f "${d}AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

asset_args=()   # app assets first, then the AARs' (aapt v1 takes several -A)
[ -d "$app_assets" ] && asset_args=(-A "$app_assets")
for d in "$out"/aar/main/*/assets; do
  [ -d "$d" ] && asset_args+=(-A "$d")
done

# Skip aapt when nothing it reads changed since the last run (keeps R.java's
# timestamps, so the compiler plugin can skip recompiling).
stamp=$apk_dir/resources.ap_
inputs=("$manifest" "$app_res" "$out/aar/main" "${BASH_SOURCE[0]}")
[ -d "$app_assets" ] && inputs+=("$app_assets")
if [ -f "$stamp" ] && [ -d "$gen" ] && [ -z "$(find "${inputs[@]}" -newer "$stamp" -print -quit)" ]; then
  echo "android-res.sh: resources up to date"
  exit 0
fi

rm -rf "$gen" && mkdir -p "$gen" "$apk_dir"
"$aapt_bin" package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" \
  ${extra:+--extra-packages "$extra"} \
  --output-text-symbols "$apk_dir" \
  -F "$apk_dir/resources.ap_"
