#!/bin/bash
# The system ping scan (sysping) runs the OS ping command: Debian's iputils-ping.
set -e
command -v ping >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq iputils-ping >/dev/null; }
ping -c 1 -W 1 127.0.0.1 >/dev/null
