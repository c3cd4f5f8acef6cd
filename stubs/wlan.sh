#!/bin/bash
# Stand-in for the phone's WiFi (run as root): in a network namespace of its own, an interface
# wlan0 with 10.77.0.1/24 for the phone and, behind its peer, two EV3 stand-ins at 10.77.0.2 and
# 10.77.0.3; then the app's launcher runs there, reading commands from standard input. All the
# traffic stays inside the namespace.
set -e
cd "$(dirname "$0")/.."
# Maven can't reach its registry from inside the namespace: build and write the class path first.
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null
exec unshare -n bash -c '
ip link set lo up
ip link add wlan0 type veth peer name robots
ip addr add 10.77.0.1/24 dev wlan0
ip addr add 10.77.0.2/24 dev robots
ip addr add 10.77.0.3/24 dev robots
ip link set wlan0 up
ip link set robots up
java stubs/Ev3.java 10.77.0.2 &
java stubs/Ev3.java 10.77.0.3 &
trap "kill %1 %2" EXIT
sleep 2
java -cp target/classes:target/test-classes:$(cat target/classpath.txt) imes.hsr.minisegwayappev3.Phone
'
