#!/usr/bin/env bash
# Starts one MIDlet of the suite in MicroEmulator's window, with the stand-in map server.
#   ./run.sh ezmap2   Ezmap2MIDlet (001_albetor)
#   ./run.sh ezmap    MapMIDlet (002_albetor)
# Builds and installs first if the suite jar or its classpath file is missing (as after a plain
# `mvn verify`, which installs nothing), or the jar is older than a source. The stand-in listens on
# 127.0.0.1: 18080 (Ezmap2MIDlet's HTTP), 18081 (MapMIDlet's TCP), 18082 (MapMIDlet's HTTP).
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-}" in
	ezmap2) MIDLET=cn.com.albetor.ezmap2.j2me.eric.client.Ezmap2MIDlet ;;
	ezmap) MIDLET=cn.com.albetor.ezmap.MapMIDlet ;;
	*) echo "usage: $0 ezmap2|ezmap" >&2; exit 2 ;;
esac
JAR=suite/target/ezmap-suite-1.0.jar
if [ ! -f "$JAR" ] || [ ! -f suite/target/emu.cp ] || [ -n "$(find 001_albetor 002_albetor stubs suite/pom.xml pom.xml -newer "$JAR" -type f | head -1)" ]; then
	mvn -B -q install -DskipTests
fi
if [ ! -f suite/target/emu.cp ] || [ suite/pom.xml -nt suite/target/emu.cp ]; then
	mvn -B -q -f suite/pom.xml dependency:build-classpath -Dmdep.outputFile=target/emu.cp \
		-Dmdep.includeScope=test
fi
# bluecove stays off: its own Connector hides MicroEmulator's
CP="$(tr ':' '\n' < suite/target/emu.cp | grep -v bluecove | paste -sd:)"
java -cp stubs/target/classes standin.MapServer 18080 18081 18082 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mkdir -p suite/target/mehome
java -Duser.home="$PWD/suite/target/mehome" -cp "$CP:$JAR" org.microemu.app.Main "$MIDLET" \
	--propertiesjad suite/target/ezmap-suite-1.0.jad
