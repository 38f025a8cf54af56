#!/usr/bin/env bash
# The start: runs the app on its Robolectric host (com.evvevel.host.DeviceHost) from StartupActivity, as the
# launcher does, each device in a network namespace of its own (build/netns.sh) so that its LAN services stay off
# the machine's network. Screens are written to target/screen-d<N>.png every 2 s. Needs root (namespaces).
# Each device takes shell lines (DeviceHost: input tap X Y, input swipe ..., input text ..., input keyevent BACK,
# pick PATH, share PATH, recents, launcher)
# from its named pipe target/input-d<N>; device 1 also from this script's standard input.
# usage: build/start.sh [--devices N] [--seconds S (0: until stopped)] [--updates DIR]
#   --updates DIR: the update server stand-in (com.evvevel.host.UpdateServer) serves DIR (android-release.json...)
#                  as https://updates.example in each device's namespace
set -euo pipefail
cd "$(dirname "$0")/.."
devices=1; seconds=0; updates=""
while [ $# -gt 0 ]; do
  case $1 in
    --devices) devices=$2; shift 2;;
    --seconds) seconds=$2; shift 2;;
    --updates) updates=$(realpath "$2"); shift 2;;
    *) echo "unknown option $1" >&2; exit 2;;
  esac
done
[ -f target/classpath.txt ] && [ -d target/native ] || mvn -B -q -DskipTests process-classes
cp="target/classes:$(cat target/classpath.txt)"
jvm=(-Xmx2g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native)
if [ -n "$updates" ]; then
  s=stubs/updates
  jvm+=(-Djdk.net.hosts.file=$s/hosts -Djavax.net.ssl.keyStore=$s/updates.p12 -Djavax.net.ssl.keyStorePassword=updates
        -Djavax.net.ssl.trustStore=$s/updates.p12 -Djavax.net.ssl.trustStorePassword=updates)
fi
exec 3<&0
name=mpx$$
bash build/netns.sh up "$name" "$devices"
pids=(); devs=()
trap 'kill "${pids[@]}" 2>/dev/null || true; wait; bash build/netns.sh down "$name"' EXIT INT TERM
for i in $(seq 1 "$devices"); do
  ns=$name-d$i
  if [ -n "$updates" ]; then
    ip netns exec "$ns" java "${jvm[@]}" -cp "$cp" com.evvevel.host.UpdateServer "$updates" &
    pids+=($!)
  fi
  pipe=target/input-d$i
  rm -f "$pipe"; mkfifo "$pipe"
  echo "device $i: namespace $ns, address 10.77.0.$i, screen target/screen-d$i.png, input $pipe"
  # read and write: the pipe stays open when a writer closes it
  ip netns exec "$ns" java "${jvm[@]}" -cp "$cp" com.evvevel.host.DeviceHost --seconds "$seconds" \
    --png "target/screen-d$i.png" <> "$pipe" &
  pids+=($!); devs+=($!)
done
cat <&3 > target/input-d1 &
pids+=($!)
wait "${devs[@]}"
