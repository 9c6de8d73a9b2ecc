#!/usr/bin/env bash
# Makes the network stand-in's key store: a self-signed certificate whose SAN lists every host
# name in stubs/hosts. The same file is the JVM's trust store in the tests and the launcher.
set -euo pipefail
store=$1
[ -f "$store" ] && exit 0
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
mkdir -p "$(dirname "$store")"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
    -ext "san=$san" -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit
