#!/bin/sh
# Stand-in for the partner backend's certificate: make-tls.sh OUTDIR writes OUTDIR/server.p12, a
# self-signed key naming every host of stubs/hosts (used by standin.backend.PartnerBackend), and
# OUTDIR/trust.p12, a trust store holding it (javax.net.ssl.trustStore). Password: changeit.
set -e
out=${1:?usage: make-tls.sh OUTDIR}
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=files.partner-portal.example \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias backend -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -noprompt -alias backend -file "$out/server.crt" -storetype PKCS12 -keystore "$out/trust.p12" -storepass changeit
