#!/usr/bin/env bash
# Starts FlourFlow on the stand-in controller runtime, or one of the stand-in devices:
#   ./run.sh                             FlourFlow, run from / as on the controller
#   ./run.sh remote <address> [410|414]  a remote controller on <address>:9200
#   ./run.sh meter [port] [slave id]     the flow meter on 127.0.0.1:<port> (default 10502)
# JAVA_OPTS passes settings, e.g. -Djanos.registry=... -Dstandin.aux.port=...
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
[ -f "$here/target/classes/com/talviza/flourflow/FlourFlow.class" ] || mvn -q -f "$here/pom.xml" compile
java_run=(java ${JAVA_OPTS:-} --patch-module "java.base=$here/target/jdk-patch" -cp "$here/target/classes")
case "${1:-}" in
    remote) shift; exec "${java_run[@]}" standin.RemoteController "$@" ;;
    meter) shift; exec "${java_run[@]}" standin.FlowMeter "$@" ;;
    *) mkdir -p /flash /temp; cd /; exec "${java_run[@]}" com.talviza.flourflow.FlourFlow ;;
esac
