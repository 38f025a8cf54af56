#!/usr/bin/env bash
# Builds the stand-ins libprotocol_receiver.so (protocol_receiver.c) and libdevice_sockets.so (device_sockets.c) for
# this machine into OUTDIR.
# jni.h comes from $JAVA_HOME, else from the JDK of the javac on PATH.
set -euo pipefail
out=${1:?usage: build.sh OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
[ -f "$jdk/include/jni.h" ] || jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -pthread -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libprotocol_receiver.so" "$here/protocol_receiver.c"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libdevice_sockets.so" "$here/device_sockets.c"
