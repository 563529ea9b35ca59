#!/usr/bin/env bash
# The README's start command: builds, starts the stand-in servers and runs the app under Robolectric (StartApp).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE   # Robolectric's native graphics load on x86 only
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
# Java 17 keeps java.io closed; Robolectric reaches into its file descriptors (Back up writes through one).
exec java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED -Djava.security.manager=allow -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=$mode -Dcs.doh.host=127.0.0.1 \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" io.github.zenvevio.cloudstream.StartApp "$@"
