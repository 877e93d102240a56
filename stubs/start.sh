#!/bin/bash
# Starts the servers' stand-in and the camera app under Robolectric (the launcher), from the project root.
# usage: bash stubs/start.sh [IMEI [ICCID]]   then type lines: key, factory start|end, light <value>, wake [word],
# frame [image file], fix <lat> <lon> <accuracy> [network|gps], net on|off, tap <view id>, camera off|on, quit
set -e
cd "$(dirname "$0")/.."
mvn -q -o -DskipTests test-compile || mvn -q -DskipTests test-compile
mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
bash stubs/keys.sh target
java -Djdk.net.hosts.file=stubs/hosts -Dstandin.keystore=target/standin.p12 \
    -cp target/test-classes:target/classes standin.StandIn stubs/standin.properties &
standin=$!
trap 'kill $standin 2>/dev/null' EXIT
for i in $(seq 50); do
    (exec 3<>/dev/tcp/localhost/8099) 2>/dev/null && break
    sleep 0.2
done
set +e
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/truststore.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" \
    com.selnoria.wslive.camera.Launcher "$@"
