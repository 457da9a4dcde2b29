#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied every AAR
# dependency to target/aar/main (compile/runtime scope) and target/aar/test (test scope). It
#  1. unpacks each AAR next to itself and puts its classes.jar + libs/*.jar on the class path by
#     extracting them into target/classes (main AARs) or target/test-classes (test AARs);
#  2. runs aapt over src/main/res + every main AAR's res/: R.java for com.master.pkmaster and for every
#     library package (target/generated-sources/r), and the resources apk target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "tools/aar.sh needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

x() { # extract zip $1 into dir $2
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$OLDPWD/$1"); fi
}
explode() { # $1: dir of *.aar, $2: class output dir
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d="${aar%.aar}"; rm -rf "$d"; x "$aar" "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$jar" ]; then x "$jar" "$2"; fi; done
  done
}
explode target/aar/main target/classes
explode target/aar/test target/test-classes

res=(-S src/main/res) pkgs=()
for m in target/aar/main/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
  -A src/main/assets -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
