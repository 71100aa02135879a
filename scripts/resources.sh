#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes on the class path (target/classes), runs Debian's aapt to make
# R and the resource APK that Robolectric loads, and makes the backend stand-in's certificate.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/aar-x $T/backend
res=()
pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    [ -d "$d" ] || { mkdir -p "$d" && unzip -q -o "$aar" -d "$d"; }
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=itcp.com.renhold
PROPS
if [ ! -f $T/backend/truststore.jks ]; then
    keytool -genkeypair -keystore $T/backend/server.p12 -storetype PKCS12 -storepass changeit \
        -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
        -ext SAN=dns:service.example,dns:app-backend.example,dns:booking-service.example,dns:cleaning-service.example,dns:orders.example
    keytool -exportcert -keystore $T/backend/server.p12 -storepass changeit -alias backend -file $T/backend/server.crt
    keytool -importcert -noprompt -keystore $T/backend/truststore.jks -storepass changeit -alias backend -file $T/backend/server.crt
fi
