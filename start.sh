#!/usr/bin/env bash
# Start: the backend stand-in on 127.0.0.1:8089, then MainActivity (with App) in Robolectric (StartRun), which prints
# what each screen shows and saves a screenshot of it under app/target/screenshots/; the stand-in is stopped after.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile -pl app -am
mvn -B -q -pl stubs/backend dependency:build-classpath -Dmdep.outputFile=target/backend.cp
java -cp "stubs/backend/target/classes:$(cat stubs/backend/target/backend.cp)" stubs.backend.BackendStub &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null && break; sleep 0.5; done
base=http://127.0.0.1:8089
mvn -B test -pl app -am -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dralrelor.api_url=$base/api/ -Dralrelor.ws_url=ws://127.0.0.1:8089/ws/vpn/ -Dralrelor.images_url=$base/images/
