#!/usr/bin/env bash
# Builds the game and starts it in the MicroEmulator window (default device, file record store),
# with the score-server stand-in (stubs/ScoreServer.java) as its HTTP proxy on SCORE_SERVER_PORT.
set -e
cd "$(dirname "$0")"
PORT=${SCORE_SERVER_PORT:-8089}
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
java stubs/ScoreServer.java "$PORT" &
trap 'kill $! 2>/dev/null' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --rms file --quit --appclassloader system ChicagoWars
