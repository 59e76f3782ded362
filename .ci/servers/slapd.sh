#!/bin/bash
# OpenLDAP slapd for the LDAP probe tests with a non-AD service type (ldap).
#
# A private instance in /var/tmp/discovery-slapd with its own slapd.conf, base dc=example,dc=test,
# listening on 127.0.0.1 only: ldap 3389 (also StartTLS) and ldaps 3636, with a self-signed
# certificate. Holds OUs, users (inetOrgPerson + posixAccount) and groups (groupOfNames with member
# DNs, including a nested group, and a posixGroup with memberUid).
# Bind: uid=jdoe,ou=People,dc=example,dc=test / Jd0e!Passw0rd, or cn=admin,dc=example,dc=test /
# Adm1n!Passw0rd. Idempotent; runs as root.
set -e

DIR=/var/tmp/discovery-slapd
CONF=$DIR/slapd.conf
BASE='dc=example,dc=test'
URLS="ldap://127.0.0.1:3389/ ldaps://127.0.0.1:3636/"

need=()
for p in slapd ldap-utils openssl; do
	dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 "${need[@]}"
fi
# Where the package's own instance was started by the install (it listens on port 389 of every
# interface, which the Samba AD DC of samba-ad.sh needs on 127.0.0.1), it is stopped.
if [ -f /run/slapd/slapd.pid ] && kill -0 "$(cat /run/slapd/slapd.pid)" 2>/dev/null; then
	service slapd stop || kill "$(cat /run/slapd/slapd.pid)" || true
fi

answers() {
	ldapsearch -x -LLL -o nettimeout=3 -H ldap://127.0.0.1:3389 -D "uid=jdoe,ou=People,$BASE" \
		-w 'Jd0e!Passw0rd' -b "$BASE" -s base dn >/dev/null 2>&1
}

if answers; then
	echo "slapd: already running on 127.0.0.1:3389/3636"
	exit 0
fi
if [ -f "$DIR/slapd.pid" ]; then
	kill "$(cat "$DIR/slapd.pid")" 2>/dev/null || true
	sleep 1
fi

if [ ! -f "$DIR/.filled" ]; then
	rm -rf "$DIR"
	mkdir -p "$DIR/data"
	openssl req -x509 -newkey rsa:2048 -nodes -subj "/CN=localhost" -days 3650 \
		-keyout "$DIR/key.pem" -out "$DIR/cert.pem" >/dev/null 2>&1
	cat >"$CONF" <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include /etc/ldap/schema/nis.schema
pidfile $DIR/slapd.pid
argsfile $DIR/slapd.args
modulepath /usr/lib/ldap
moduleload back_mdb
TLSCertificateFile $DIR/cert.pem
TLSCertificateKeyFile $DIR/key.pem

database mdb
suffix "$BASE"
rootdn "cn=admin,$BASE"
rootpw $(slappasswd -s 'Adm1n!Passw0rd')
directory $DIR/data
index objectClass eq
access to attrs=userPassword by anonymous auth by * none
access to * by users read by * none
EOF
	pw() { slappasswd -s "$1"; }
	cat >"$DIR/data.ldif" <<EOF
dn: $BASE
objectClass: top
objectClass: domain
dc: example
description: Example test directory

dn: ou=People,$BASE
objectClass: organizationalUnit
ou: People

dn: ou=Engineering,ou=People,$BASE
objectClass: organizationalUnit
ou: Engineering
description: Engineering staff

dn: ou=Groups,$BASE
objectClass: organizationalUnit
ou: Groups

dn: uid=jdoe,ou=People,$BASE
objectClass: inetOrgPerson
objectClass: posixAccount
uid: jdoe
cn: John Doe
sn: Doe
givenName: John
displayName: John Doe
mail: jdoe@example.test
title: Sales Manager
uidNumber: 10001
gidNumber: 10001
homeDirectory: /home/jdoe
userPassword: $(pw 'Jd0e!Passw0rd')

dn: uid=asmith,ou=People,$BASE
objectClass: inetOrgPerson
objectClass: posixAccount
uid: asmith
cn: Anna Smith
sn: Smith
mail: asmith@example.test
manager: uid=jdoe,ou=People,$BASE
uidNumber: 10002
gidNumber: 10001
homeDirectory: /home/asmith
userPassword: $(pw 'As1th!Passw0rd')

dn: uid=bwong,ou=Engineering,ou=People,$BASE
objectClass: inetOrgPerson
objectClass: posixAccount
uid: bwong
cn: Bo Wong
sn: Wong
mail: bwong@example.test
uidNumber: 10003
gidNumber: 10002
homeDirectory: /home/bwong
userPassword: $(pw 'Bw0ng!Passw0rd')

dn: cn=sales,ou=Groups,$BASE
objectClass: groupOfNames
cn: sales
description: Sales team
member: uid=jdoe,ou=People,$BASE
member: uid=asmith,ou=People,$BASE

dn: cn=staff,ou=Groups,$BASE
objectClass: groupOfNames
cn: staff
member: cn=sales,ou=Groups,$BASE
member: uid=bwong,ou=Engineering,ou=People,$BASE

dn: cn=developers,ou=Groups,$BASE
objectClass: posixGroup
cn: developers
gidNumber: 10002
memberUid: bwong
memberUid: jdoe
EOF
	slapadd -q -f "$CONF" -l "$DIR/data.ldif"
	touch "$DIR/.filled"
fi

slapd -f "$CONF" -h "$URLS"
for i in $(seq 1 30); do
	if answers; then
		echo "slapd: $BASE on 127.0.0.1:3389 (ldap, StartTLS) and 127.0.0.1:3636 (ldaps)"
		exit 0
	fi
	sleep 1
done
echo "slapd: did not answer on 127.0.0.1:3389" >&2
exit 1
