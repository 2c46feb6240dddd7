#!/usr/bin/env bash
# The wireless screen's host tracking (HostTracking, skipped by `mvn test`), run only inside a network namespace
# made here: wlan0 (one end of a veth pair; this kernel has no dummy links) holds 198.51.100.1/24,
# and Maven runs offline inside the namespace, so auto discovery never sees this machine's interfaces.
set -euo pipefail
cd "$(dirname "$0")/../../.."
ns=voltbot-host-tracking-$$
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip -n "$ns" link set lo up
ip -n "$ns" link add wlan0 type veth peer name veth0
ip -n "$ns" addr add 198.51.100.1/24 dev wlan0
ip -n "$ns" link set wlan0 up
ip -n "$ns" link set veth0 up
ip netns exec "$ns" mvn -o -B test -Dtest=HostTracking -Dhost.tracking=198.51.100.1
