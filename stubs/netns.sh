#!/usr/bin/env bash
# The run's network (not part of the app): two network namespaces joined by a veth pair, one for the
# app and one for the stand-ins, so that the app's LAN scan (255.255.255.255 and the subnet's directed
# broadcast on ports 47777-47779) finds the stand-in PC, and broadcasts and wake packets never leave
# this machine. Needs root and iproute2 (.ci/run installs it). Tests don't use it: they run on loopback.
#
#   stubs/netns.sh up              make the namespaces (again: nothing changes)
#   stubs/netns.sh app CMD...      run CMD in the app's namespace      (10.77.0.1/24)
#   stubs/netns.sh stand CMD...    run CMD in the stand-ins' namespace (10.77.0.2/24)
#   stubs/netns.sh down            remove them
#   stubs/netns.sh show            addresses and routes of both
#
# GTW_NS (gtw) names them <GTW_NS>-app / <GTW_NS>-stand, GTW_NET (10.77.0) picks the /24.
# In the app's namespace the default route goes over the veth, so the limited broadcast and every
# unicast wake target go to the stand-ins' side, where nothing forwards them (ip_forward 0).
set -euo pipefail

P=${GTW_NS:-gtw}
NET=${GTW_NET:-10.77.0}
APP=$P-app
STAND=$P-stand
A=$P-a0
S=$P-s0

up() {
  ip netns list | grep -qw "$APP" && ip netns list | grep -qw "$STAND" && return 0
  down 2>/dev/null || true
  ip netns add "$APP"
  ip netns add "$STAND"
  ip link add "$A" type veth peer name "$S"
  ip link set "$A" netns "$APP"
  ip link set "$S" netns "$STAND"
  ip -n "$APP" link set lo up
  ip -n "$STAND" link set lo up
  ip -n "$APP" addr add "$NET.1/24" broadcast "$NET.255" dev "$A"
  ip -n "$STAND" addr add "$NET.2/24" broadcast "$NET.255" dev "$S"
  ip -n "$APP" link set "$A" up
  ip -n "$STAND" link set "$S" up
  ip -n "$APP" route add default via "$NET.2" dev "$A"
  ip netns exec "$APP" sysctl -qw net.ipv4.ip_forward=0
  ip netns exec "$STAND" sysctl -qw net.ipv4.ip_forward=0
}

down() {
  ip netns del "$APP" 2>/dev/null || true
  ip netns del "$STAND" 2>/dev/null || true
}

case "${1:-}" in
  up) up ;;
  down) down ;;
  app) shift; exec ip netns exec "$APP" "$@" ;;
  stand) shift; exec ip netns exec "$STAND" "$@" ;;
  show)
    for n in "$APP" "$STAND"; do echo "== $n"; ip -n "$n" -br addr; ip -n "$n" route; done ;;
  *) sed -n '2,17p' "$0"; exit 2 ;;
esac
