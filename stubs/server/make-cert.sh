#!/bin/sh
# Stand-in for the backend's real certificate: makes <outdir>/server.p12 (a key and a
# self-signed certificate naming every backend host in the hosts file beside this script, and
# localhost) for StubServer (-Dstubserver.keystore), and <outdir>/truststore.p12 trusting that
# certificate for the app's side (-Djavax.net.ssl.trustStore). Both use the password changeit.
set -e
out="${1:?usage: make-cert.sh <outdir>}"
mkdir -p "$out"
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
san=$(awk '/^127\.0\.0\.1/ && $2 != "pool.ntp.org" {printf "%sdns:%s", sep, $2; sep=","}' "$(dirname "$0")/hosts")
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=dashboard.example" -ext "SAN=$san,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" \
    -storetype PKCS12 -keystore "$out/truststore.p12" -storepass changeit
