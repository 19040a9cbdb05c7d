#!/bin/bash
# Builds the stand-in for the closed nanoStream SDK's native RTMP library (rtmpstream.c) into
# $1/libRTMPStream.so, against the JNI headers of the JDK that runs javac. Plain C, any arch.
set -euo pipefail
OUT_DIR="${1:?usage: build.sh OUTPUT_DIR}"
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$OUT_DIR"
if [ "$OUT_DIR/libRTMPStream.so" -nt "$HERE/rtmpstream.c" ]; then exit 0; fi
gcc -std=c99 -O2 -Wall -fPIC -shared -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT_DIR/libRTMPStream.so" "$HERE/rtmpstream.c" -lpthread
