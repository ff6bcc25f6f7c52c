#!/usr/bin/env bash
# The start command: builds the plugin jar, copies it into run/plugins/ and starts the stand-in
# proxy (stubs/standin/StandInProxy.java) in run/, with its console on standard input.
# UPDATE_VERSION=<version> also starts the stand-in update host (stubs/standin/UpdateHost.java),
# answering that version.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p run/plugins
cp target/BungeeNews-*.jar run/plugins/
cd run
exec java -Djdk.net.hosts.file=update/hosts -Djavax.net.ssl.trustStore=update/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "../target/test-classes:$(cat ../target/classpath.txt)" standin.StandInProxy
