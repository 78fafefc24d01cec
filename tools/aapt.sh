#!/usr/bin/env bash
# Makes R.java (app and every library with resources) and target/resources.ap_ with Debian's aapt.
# Usage: tools/aapt.sh <basedir> <target dir>
set -euo pipefail
base=$1; target=$2
res=(-S "$base/src/main/res")
# The NFC helper package reads R of its own, as a library module would.
pkgs=(com.teltator.nfc.nfchelper)
# Libraries first that are not support ones (they depend on support), then support ones from top to bottom.
order="com.github com.mikepenz com.roomorama ch.acra com.android.support.preference-v7 com.android.support.design
  com.android.support.appcompat-v7 com.android.support.recyclerview-v7 com.android.support.cardview-v7
  com.android.support.transition com.android.support.coordinatorlayout com.android.support.support-compat"
seen=" "
add() {
  local d=$1
  [[ -d "$d/res" && "$seen" != *" $d "* ]] || return 0
  seen+="$d "
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for p in $order; do for d in "$target"/aar/"$p"*/; do add "${d%/}"; done; done
for d in "$target"/aar/*/; do add "${d%/}"; done
assets=()
[[ -d "$base/src/main/assets" ]] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
IFS=:; extra="${pkgs[*]}"; unset IFS
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
