#!/usr/bin/env bash
# Starts the stand-in PC or the rendezvous stand-in (not part of the app) from this build: they are
# compiled with the tests (stubs/pc, stubs/rv are test sources) against the app's own classes.
#
#   stubs/standin.sh pc DATA_DIR [key=value ...]   the stand-in PC (settings: stubs/pc/PcStandIn.java)
#   stubs/standin.sh rv [key=value ...]            the rendezvous stand-in (settings: stubs/rv/RvStandIn.java)
#
# API_DATA=<the API stand-in's data folder> lets them reach it by the code's host names (its hosts
# file and its certificate). Run inside the run's network with stubs/netns.sh stand stubs/standin.sh ...
set -euo pipefail
cd "$(dirname "$0")/.."
what=${1:-}
shift || true
case "$what" in
  pc) main=com.selraren.gtwall.PcStandIn ;;
  rv) main=com.selraren.gtwall.RvStandIn ;;
  *) sed -n '2,10p' "$0"; exit 2 ;;
esac
if [ ! -f target/test-classes/com/selraren/gtwall/PcStandIn.class ] || [ ! -f target/standin.cp ]; then
  mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/standin.cp -Dmdep.includeScope=test
fi
props=()
if [ -n "${API_DATA:-}" ]; then
  props=(-Djdk.net.hosts.file="$API_DATA/hosts" -Djavax.net.ssl.trustStore="$API_DATA/trust.p12"
         -Djavax.net.ssl.trustStorePassword=changeit)
fi
exec java "${props[@]}" -cp "target/classes:target/test-classes:$(cat target/standin.cp)" "$main" "$@"
