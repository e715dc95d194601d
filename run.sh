#!/usr/bin/env bash
# Builds the game and starts it in the MicroEmulator window (default device, file record store).
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --rms file --quit --appclassloader system ChicagoWars
