#!/bin/bash
# Makes the camera platform stand-in's TLS key (standin.p12, for api.camera.example and log.camera.example)
# and the client's trust store (truststore.p12) in the given folder with the JDK's keytool, once.
set -e
dir=${1:-target}
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
keytool -genkeypair -alias platform -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.camera.example -ext SAN=dns:api.camera.example,dns:log.camera.example \
    -keystore "$dir/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias platform -keystore "$dir/standin.p12" -storepass changeit -file "$dir/platform.cer"
keytool -importcert -noprompt -alias platform -file "$dir/platform.cer" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
