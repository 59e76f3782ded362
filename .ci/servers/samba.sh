#!/bin/bash
# Samba's smbd (Debian samba) for the SMB probe tests (smb).
#
# A stand-alone file server with its own smb.conf and state in /var/tmp/discovery-smb, listening on
# 127.0.0.1:445 only, with SMB1 allowed (server min protocol = NT1): the probe speaks only SMB1 and
# needs no share, user or guest mapping, as its anonymous session setup is accepted. NetBIOS
# (137-139) stays off. The Samba AD DC of the LDAP tests (samba-ad.sh) runs no SMB service, so
# 127.0.0.1:445 is this server's. Idempotent; runs as root.
set -e

DIR=/var/tmp/discovery-smb
CONF=$DIR/smb.conf

dpkg -s samba >/dev/null 2>&1 || {
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 samba
}

answers() {
	(exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null
}

if [ -f "$DIR/run/smbd.pid" ] && kill -0 "$(cat "$DIR/run/smbd.pid")" 2>/dev/null && answers; then
	echo "samba: smbd already running on 127.0.0.1:445"
	exit 0
fi
# The package's own smbd (started by the install where an init system runs) would hold port 445.
if [ -f /run/samba/smbd.pid ] && kill -0 "$(cat /run/samba/smbd.pid)" 2>/dev/null; then
	service smbd stop || kill "$(cat /run/samba/smbd.pid)" || true
	sleep 2
fi
if [ -f "$DIR/run/smbd.pid" ]; then
	kill "$(cat "$DIR/run/smbd.pid")" 2>/dev/null || true
	sleep 2
fi

mkdir -p "$DIR"/{run,lock,state,cache,private,log}
cat >"$CONF" <<EOF
[global]
	server role = standalone server
	workgroup = WORKGROUP
	server min protocol = NT1
	interfaces = 127.0.0.1
	bind interfaces only = yes
	smb ports = 445
	disable netbios = yes
	load printers = no
	printing = bsd
	printcap name = /dev/null
	disable spoolss = yes
	pid directory = $DIR/run
	lock directory = $DIR/lock
	state directory = $DIR/state
	cache directory = $DIR/cache
	private dir = $DIR/private
	ncalrpc dir = $DIR/run/ncalrpc
	log file = $DIR/log/log.%m
	max log size = 1000
EOF

smbd -D --configfile="$CONF"
for i in $(seq 1 30); do
	if answers; then
		echo "samba: smbd on 127.0.0.1:445 with SMB1 (config in $CONF)"
		exit 0
	fi
	sleep 1
done
echo "samba: smbd did not answer on 127.0.0.1:445; see $DIR/log" >&2
exit 1
