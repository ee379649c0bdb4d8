#!/usr/bin/env bash
# Starts the services stand-in (stubs/services/ServicesStub.java), which stands in for every outside
# server the app reaches: GreenMail for IMAPS/SMTPS, Google and Microsoft sign-in, Gmail API and
# Graph send, and the HTTPS files (update feed, APK, autoconfig, DNS-over-HTTPS).
# Usage: stubs/start-services.sh [dataDir]   (default: target/services under the repo root)
# Makes, when missing, a certificate for every host below (keystore.p12, truststore.p12, cert.pem;
# password changeit) and the JVM hosts file; starts the program in the background unless it already
# answers; waits until HTTPS 443 and IMAPS 993 answer. Stop: kill "$(cat dataDir/services.pid)"
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DATA=${1:-$ROOT/target/services}
mkdir -p "$DATA"
DATA=$(cd "$DATA" && pwd)
PASS=changeit
HOSTS="localhost accounts.google.com oauth2.googleapis.com login.microsoftonline.com gmail.googleapis.com
 graph.microsoft.com mailmaker.example autoconfig.thunderbird.net dns.google imap.gmail.com smtp.gmail.com
 outlook.office365.com smtp.office365.com imap.themessagingco.com.au smtp.themessagingco.com.au
 mail.example.org imap.example.org smtp.example.org autoconfig.example.org example.org autoconfig.example.net
 example.net autoconfig.example.com example.com imap.mx-example.com"
HOSTS_FILE=$(printf '127.0.0.1 %s\n' $HOSTS)

answers() {
    curl -s -o /dev/null --max-time 3 --cacert "$DATA/cert.pem" --resolve localhost:443:127.0.0.1 https://localhost/ \
        || return 1
    local greeting
    greeting=$(printf 'a LOGOUT\r\n' | timeout 5 openssl s_client -quiet -verify_return_error \
        -CAfile "$DATA/cert.pem" -connect 127.0.0.1:993 2>/dev/null || true)
    [[ $greeting == "* OK"* ]]
}

if [ ! -f "$DATA/keystore.p12" ] || [ "$(cat "$DATA/hosts" 2>/dev/null)" != "$HOSTS_FILE" ]; then
    rm -f "$DATA/keystore.p12" "$DATA/truststore.p12" "$DATA/cert.pem"
    SAN=$(printf 'dns:%s,' $HOSTS)
    keytool -genkeypair -alias services -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=${SAN%,}" -keystore "$DATA/keystore.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
    keytool -exportcert -rfc -alias services -keystore "$DATA/keystore.p12" -storepass $PASS \
        -file "$DATA/cert.pem" >/dev/null
    keytool -importcert -noprompt -alias services -file "$DATA/cert.pem" -keystore "$DATA/truststore.p12" \
        -storetype PKCS12 -storepass $PASS >/dev/null
    printf '%s\n' "$HOSTS_FILE" >"$DATA/hosts"
fi
[ -s "$DATA/classpath.txt" ] || mvn -q -f "$ROOT/stubs/services/pom.xml" dependency:build-classpath \
    -Dmdep.outputFile="$DATA/classpath.txt"
STARTED=
for _ in $(seq 120); do
    answers && exit 0
    PID=$(cat "$DATA/services.pid" 2>/dev/null || true)
    if [ -z "$PID" ] || ! kill -0 "$PID" 2>/dev/null; then
        [ -n "$STARTED" ] && break
        STARTED=1
        nohup setsid java -cp "$(cat "$DATA/classpath.txt")" "$ROOT/stubs/services/ServicesStub.java" "$DATA" \
            >"$DATA/services.log" 2>&1 </dev/null &
        echo $! >"$DATA/services.pid"
    fi
    sleep 0.5
done
echo "The services stand-in did not answer; the end of $DATA/services.log:" >&2
tail -n 40 "$DATA/services.log" >&2
exit 1
