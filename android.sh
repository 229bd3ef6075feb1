#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of every AAR that Maven copied to target/aar into
# target/classes (so on the compile and test class paths), then packs the manifest and res/ with the
# res/ of the libraries whose code reads its own R into target/resources.ap_ and compiles those R.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes r
for aar in aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
done
# aapt of Android 10 rejects this attribute of androidx.core.
sed -i '/<attr name="android:lStar"\/>/d' aar/core/res/values/values.xml
res=()
for lib in media3-ui recyclerview core customview-poolingcontainer; do res+=(-S "aar/$lib/res"); done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.media3.ui:androidx.recyclerview:androidx.core:androidx.customview.poolingcontainer \
  -J r -F resources.ap_
# The app's own R is src/main/java/com/branovik/tv/R.java.
rm r/com/branovik/tv/R.java
javac -nowarn -d classes $(find r -name R.java)
