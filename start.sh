#!/usr/bin/env bash
# Starts Call Over in MicroEmulator's window for one user, and the server stand-in if it isn't running.
#   ./start.sh [profile]        e.g. ./start.sh alice, and beside it ./start.sh bob
# Each profile keeps its own record stores and file roots under target/run/<profile>.
set -e
cd "$(dirname "$0")"
profile=${1:-user1}
[ -f target/callover-1.0.0.jar ] && [ -d target/lib ] || mvn -q -B package -DskipTests
mkdir -p target/run
# messenger.example and this machine's own name resolve to this machine
printf '127.0.0.1 messenger.example %s\n' "$(hostname)" > target/run/hosts
if ! (: > /dev/tcp/127.0.0.1/14081) 2>/dev/null; then
  nohup java stubs/server/MessengerServer.java > target/run/server.log 2>&1 &
  for i in $(seq 100); do (: > /dev/tcp/127.0.0.1/14081) 2>/dev/null && break; sleep 0.2; done
fi
home=$PWD/target/run/$profile
mkdir -p "$home/.microemulator/filesystem/files"
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:99
  [ -e /tmp/.X99-lock ] || { Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 & sleep 1; }
fi
exec java -Djdk.net.hosts.file="$PWD/target/run/hosts" -Duser.home="$home" \
  -cp "target/lib/*" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
  --appclasspath target/callover-1.0.0.jar --propertiesjad "$PWD/CallOver.jad" CallOver
