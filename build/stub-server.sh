#!/usr/bin/env bash
# Setting for the stub server (stubs/standin/server/StubServer.java), run by build/resources.sh:
#  - hosts: every host name of the app's servers -> one loopback address of this build folder
#    (127.x.y.z from the folder's path, so builds in other folders never share a port); the tests
#    and the start read it through -Djdk.net.hosts.file (pom.xml's surefire argLine);
#  - keystore.p12 (the server's key and certificate for those names) and truststore.p12 (the
#    certificate alone, for -Djavax.net.ssl.trustStore); made here with keytool, never committed;
#  - server.properties: the address and the keystore, read by StubServer.start().
set -euo pipefail
out=${1:?build folder}
mkdir -p "$out/stub-server"
out=$(cd "$out" && pwd)
dir=$out/stub-server
# the app's server host names; a new endpoint on a new host adds its name here
hosts="server.example cpiad.example static.example weather-api.example weather-server.example
  calendar-apps.example calendar-apps.weltalin.co.jp forecast.example forecast-host.example
  app-server.example platform.example recommend-apps.example s.yimg.jp rdsig.weltalin.co.jp rd.example"
hosts=$(echo $hosts)
sum=$(echo "$out" | cksum | cut -d' ' -f1)
addr=127.$((sum % 200 + 20)).$((sum / 200 % 250 + 1)).$((sum / 50000 % 250 + 1))
if [ ! -f "$dir/truststore.p12" ] || ! grep -qxF "# $addr $hosts" "$dir/hosts" 2>/dev/null; then
  rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub.crt"
  san="ip:$addr"
  for h in $hosts; do san="$san,dns:$h"; done
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass stubpass -keypass stubpass 2>/dev/null
  keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass stubpass -file "$dir/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass stubpass 2>/dev/null
  { echo "# $addr $hosts"; echo "127.0.0.1 localhost"; for h in $hosts; do echo "$addr $h"; done; } > "$dir/hosts"
  printf 'address=%s\nkeystore=%s\npassword=stubpass\n' "$addr" "$dir/keystore.p12" > "$dir/server.properties"
fi
