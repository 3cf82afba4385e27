#!/usr/bin/env bash
# The README's start command: builds, starts the local API server (stubs/server), then runs the
# app in Robolectric, its host here, through launcher.AppLauncher.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
java -cp "target/classes:$(cat target/cp.txt)" localserver.LocalServer 18080 &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -q -B surefire:test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
