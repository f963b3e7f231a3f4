#!/usr/bin/env bash
# Starts the app as a phone would run it: builds it, starts the API server stand-in on 127.0.0.1
# and MicroEmulator's window with the MIDlet. The phone's file roots are the subfolders of
# $PHONE/.microemulator/filesystem (c/photos is made; put JPEG photos there).
#   PHONE=dir      the phone's home folder (default target/phone); the stand-in keeps what the
#                  service holds for this phone (accounts, jobs, alerts) in $PHONE/api-server.state
#   JAD=file       dalritia.jad, or dalritia-debug.jad for the debug menu and log
#   PORT=n         the stand-in's port (default 8765)
#   SONYERICSSON=1 a phone that says it is a SonyEricsson (the only platform with the blur check)
#   HEADLESS=1     MicroEmulator's Headless launcher instead of the window
set -euo pipefail
cd "$(dirname "$0")"
PHONE=${PHONE:-target/phone}
JAD=${JAD:-dalritia.jad}
PORT=${PORT:-8765}
mvn -q -f stubs/pom.xml install
mvn -q -DskipTests package
mkdir -p "$PHONE/.microemulator/filesystem/c/photos"
CP=$(ls target/emulator/*.jar | tr '\n' ':')
PROPS=(-Duser.home="$(cd "$PHONE" && pwd)" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT")
DEVICE=(--resizableDevice 240 320)
[ -n "${SONYERICSSON:-}" ] && DEVICE=(--device org/microemu/device/default/sonyericsson.xml)
java -cp "$CP" com.dalritia.stubs.ApiServer "$PORT" "$PHONE/api-server.state" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
MAIN=org.microemu.app.Main
[ -n "${HEADLESS:-}" ] && MAIN=org.microemu.app.Headless
java "${PROPS[@]}" -cp "$CP" $MAIN --impl org.microemu.cldc.file.FileSystem --quit \
  "${DEVICE[@]}" --appclasspath target/classes com.dalritia.MainMIDlet --propertiesjad "$JAD"
