#!/usr/bin/env bash
# Network namespaces for running devices of this app on one machine, joined by a bridge: the app refuses loopback
# peers and uses fixed ports, so each device needs a network stack of its own, and its LAN traffic (beacons,
# multicast, SSDP) must stay off the machine's real network.
#   netns.sh up NAME N   -> namespace NAME-hub with a bridge, and N device namespaces NAME-d1..dN, each with an eth0
#                           on the bridge at 10.77.0.<i>/24 (a default route on it carries broadcast and multicast)
#   netns.sh down NAME   -> deletes them
set -euo pipefail
cmd=$1; name=$2
case $cmd in
  up)
    hub=$name-hub
    ip netns add "$hub"
    ip -n "$hub" link set lo up
    ip -n "$hub" link add br0 type bridge
    ip -n "$hub" link set br0 up
    for i in $(seq 1 "$3"); do
      ns=$name-d$i
      ip netns add "$ns"
      ip -n "$ns" link set lo up
      ip -n "$hub" link add "p$i" type veth peer name eth0 netns "$ns"
      ip -n "$hub" link set "p$i" master br0 up
      ip -n "$ns" addr add "10.77.0.$i/24" brd + dev eth0
      ip -n "$ns" link set eth0 up
      ip -n "$ns" route add default dev eth0
    done
    ;;
  down)
    for ns in $(ip netns list 2>/dev/null | awk '{print $1}' | grep "^$name-" || true); do ip netns del "$ns"; done
    ;;
esac
