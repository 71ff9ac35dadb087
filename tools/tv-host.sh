#!/usr/bin/env bash
# Starts the app as a TV runs it (the TV host stand-in, stubs/host/.../TvHost.kt) and hands it this
# terminal's standard input for commands. Builds first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "app/target/test-classes:app/target/classes:$(cat app/target/test-classpath.txt)" \
  com.ixbefen.tv.stubs.TvHost "$@"
