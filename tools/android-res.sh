#!/bin/bash
# Run by Maven (antrun, generate-sources) from the project dir, after
# maven-dependency-plugin copied every AAR into target/aars/.
#  0. unzip each AAR to target/aars/<name>/
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes  (so kotlinc and surefire see them)
#  2. aapt (v1, Debian): R.java for the app package and every library package,
#     and target/resources.ap_ (resources.arsc + binary manifest + res/) for Robolectric
#  3. BuildConfig.java, then javac R.java + BuildConfig.java -> target/classes
set -euo pipefail
T=target
AARS=$T/aars
APP_PKG=com.lanvato.pro
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$T/generated-sources/android

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 0. unpack AARs (only what we use)
for a in "$AARS"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
  # aapt2-only syntax that aapt v1 rejects ("Found tag id where item is expected")
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec \
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
done

# drop android: attributes the Android 10 framework-res.apk lacks (android:lStar, windowSplashScreen*, ...)
python3 tools/fixres.py "$FW" "$AARS"/*/res

# 1. classes
mkdir -p $T/classes
for d in "$AARS"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
done

# 2. resources
rm -rf "$GEN"; mkdir -p "$GEN"
RES=(-S src/main/res)
PKGS=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# resources.ap_ is only used by Robolectric, which reads the activity list from its binary manifest:
# use the test manifest (main + test-only activities such as ComponentActivity) when there is one
MANIFEST=src/main/AndroidManifest.xml
[ -f src/test/AndroidManifest.xml ] && MANIFEST=src/test/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" "${RES[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F $T/resources.ap_

# 3. BuildConfig
mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<EOT
package $APP_PKG;
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
EOT
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find "$GEN" -name '*.java')

