#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs (classes onto the
# class paths, res/ to aapt), makes R and the resource apk that Robolectric reads with Debian's
# aapt, builds the native OTP engine libSecureC.so, and makes the replacement server's certificate.
set -euo pipefail
out=$1; jhome=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"

res=(-S "$root/src/main/res"); pkgs=()
for a in "$out"/aars/*.aar; do
    d=$out/aar/$(basename "$a" .aar)
    if [ ! -d "$d" ]; then
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$out/classes" -x 'META-INF/*'
        done
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
    "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.elvalio.revetwofa
PROPS

gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" "$root"/src/main/c/SecureC.c \
    -o "$out/native/libSecureC.so" -lcrypto

if [ -f "$root/stubs/server/make-cert.sh" ] && [ ! -f "$out/stub-certs/truststore.p12" ]; then
    bash "$root/stubs/server/make-cert.sh" "$out/stub-certs"
fi
