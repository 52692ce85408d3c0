#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AAR libraries that
# copy-dependencies left in target/aar-files, puts their classes on the class path, links the
# app's resources with theirs through Debian's aapt (R classes and target/app.ap_), tells
# Robolectric where they are, and makes the key store of the stand-in servers (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res=()
pkgs=()
for aar in $t/aar-files/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$(basename "$dir")" in
        # The old support library's attributes clash with androidx's: its R classes only.
        com.android.support.*|android.arch.*) pkgs+=("$pkg") ;;
        # androidx/cardview/R.java is part of the sources and stays the only R of that package.
        androidx.cardview.*) res+=(-S "$dir/res") ;;
        *)
            pkgs+=("$pkg")
            if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi ;;
    esac
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J $t/generated-sources/r -F $t/app.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.ralvivo.aliexplorer
PROPS

if [ ! -f $t/stubs.p12 ]; then
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
        -ext SAN=dns:appfiles.example,dns:store-host.example,dns:assets.example,dns:slw16.global.cainiao.com,dns:global.cainiao.com \
        -storetype PKCS12 -keystore $t/stubs.p12 -storepass changeit -keypass changeit
fi
