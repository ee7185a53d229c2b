#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes where javac and the tests find
# them (target/aar-classes) and has Debian's aapt make R and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-classes" "$t/generated-sources/r" "$t/aar"
mkdir -p "$t/aar-classes" "$t/generated-sources/r" "$t/aar"
unzip -qo "$t"/aars/library-2.1.1.apklib -d "$t/aar/pulltorefresh"
res=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)/"
  unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/aar-classes"
  done
  [ -d "$d"res ] && res+=(-S "$d"res)
done
aapt package -f -m --auto-add-overlay \
  -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$t/aar/pulltorefresh/res" "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.graphics.drawable:android.support.asynclayoutinflater:android.support.customview:android.support.drawerlayout:android.support.loader:android.support.slidingpanelayout:android.support.swiperefreshlayout:android.support.v7.viewpager:com.tencent.bugly.beta:com.handmark.pulltorefresh.library \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_"
