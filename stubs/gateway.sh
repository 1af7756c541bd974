#!/bin/sh
# Stand-in for the platform's gateway start (not the platform's): runs one stand-in gateway with the module, on 127.0.0.1.
# Usage: stubs/gateway.sh --name=<SystemName> --data=<dir> --http=<port> [--connect=127.0.0.1:<port>]...
# Needs a built tree (mvn -B verify or package): gateway/target/classes and gateway/target/standin/.
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$ROOT/gateway/target/classes:$ROOT/gateway/target/standin/*" \
  com.garvozo.ignition.gateway.host.StandInGateway "$@"
