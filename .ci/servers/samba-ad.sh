#!/bin/bash
# Samba Active Directory domain controller for the LDAP / AD probe tests (ldap).
#
# Provisions a private domain ACME.TEST (base DN DC=acme,DC=test, DC dc01.acme.test) into
# /var/tmp/discovery-samba-ad and runs it with its own smb.conf. It listens on the loopback
# interface only (127.0.0.1 and ::1) and runs only the "ldap" and "cldap" services, so it takes
# LDAP 389, LDAPS 636 and the global catalog 3268/3269, but no SMB (445), Kerberos or DNS port:
# the stand-alone smbd of the SMB probe keeps 127.0.0.1:445. Samba has no setting for the LDAP
# ports, so they are the standard ones.
#
# Fills the directory with OUs, users (one disabled, one with a manager), groups with user, group
# and computer members, computers with operating system and dNSHostName, a GPO linked to OUs and
# a password settings object.
# Administrator password: Adm1n!Passw0rd, user passwords below. Idempotent; runs as root.
set -e

DIR=/var/tmp/discovery-samba-ad
CONF=$DIR/etc/smb.conf
ADMINPASS='Adm1n!Passw0rd'
BASE='DC=acme,DC=test'

need=()
for p in samba samba-ad-dc samba-ad-provision samba-dsdb-modules ldap-utils ldb-tools; do
	dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 "${need[@]}"
fi

answers() {
	LDAPTLS_REQCERT=never ldapsearch -x -LLL -o nettimeout=3 -H ldaps://127.0.0.1:636 \
		-D "Administrator@acme.test" -w "$ADMINPASS" -b "" -s base dsServiceName >/dev/null 2>&1
}

if answers; then
	echo "samba-ad: already running on 127.0.0.1:389/636"
	exit 0
fi

# A DC of an earlier run that no longer answers is stopped before it is started again.
if [ -f "$DIR/run/samba.pid" ]; then
	kill "$(cat "$DIR/run/samba.pid")" 2>/dev/null || true
	sleep 2
fi

if [ ! -f "$DIR/.filled" ]; then
	rm -rf "$DIR"
	mkdir -p "$DIR"
	samba-tool domain provision --realm=ACME.TEST --domain=ACME --server-role=dc --dns-backend=NONE \
		--adminpass="$ADMINPASS" --targetdir="$DIR" --host-name=dc01 \
		--option="interfaces = lo" --option="bind interfaces only = yes" >"$DIR/provision.log" 2>&1
	mkdir -p "$DIR/log" "$DIR/run"
	sed -i -e 's/^\tserver services = .*/\tserver services = ldap, cldap/' \
		-e "s#^\tlog file = .*#\tlog file = $DIR/log/log.%m#" "$CONF"
	sed -i "/^\[global\]/a\\\tpid directory = $DIR/run\n\tncalrpc dir = $DIR/run/ncalrpc\n\twinbindd socket directory = $DIR/run/winbindd" "$CONF"

	T() { samba-tool "$@" -s "$CONF" -H "$DIR/private/sam.ldb" >>"$DIR/provision.log" 2>&1; }
	T ou create "OU=Sales"
	T ou create "OU=Engineering"
	T ou create "OU=Workstations"
	T ou create "OU=Servers"
	T ou create "OU=Lab,OU=Engineering"
	T user create jdoe 'Jd0e!Passw0rd' --given-name=John --surname=Doe --userou=OU=Sales \
		--mail-address=jdoe@acme.test --job-title="Sales Manager" --department=Sales
	T user create asmith 'As1th!Passw0rd' --given-name=Anna --surname=Smith --userou=OU=Sales \
		--mail-address=asmith@acme.test --department=Sales
	T user create bwong 'Bw0ng!Passw0rd' --given-name=Bo --surname=Wong --userou=OU=Engineering \
		--mail-address=bwong@acme.test --department=Engineering
	T user create cold 'C0ld!Passw0rd' --given-name=Carl --surname=Old --userou="OU=Lab,OU=Engineering"
	T user disable cold
	T group add SalesTeam --groupou=OU=Sales --description="Sales staff"
	T group add Engineers --groupou=OU=Engineering --description="Engineering staff"
	T group add AllStaff --description="Everyone"
	T group add LabComputers --groupou="OU=Lab,OU=Engineering"
	T group addmembers SalesTeam jdoe,asmith
	T group addmembers Engineers bwong,cold
	T group addmembers AllStaff SalesTeam,Engineers
	T computer add ws01 --computerou=OU=Workstations
	T computer add ws02 --computerou=OU=Workstations
	T computer add srv01 --computerou=OU=Servers
	T computer add lab01 --computerou="OU=Lab,OU=Engineering"
	T group addmembers LabComputers 'lab01$'
	T domain passwordsettings pso create StrictPSO 10 --min-pwd-length=12 --max-pwd-age=30
	T domain passwordsettings pso apply StrictPSO SalesTeam

	# Computer details, enabled computer accounts, a manager, and a second GPO linked to OUs.
	ldbmodify -H "$DIR/private/sam.ldb" >>"$DIR/provision.log" 2>&1 <<EOF
dn: CN=ws01,OU=Workstations,$BASE
changetype: modify
replace: userAccountControl
userAccountControl: 4096
-
replace: dNSHostName
dNSHostName: ws01.acme.test
-
replace: operatingSystem
operatingSystem: Windows 10 Pro
-
replace: operatingSystemVersion
operatingSystemVersion: 10.0 (19045)
-
replace: managedBy
managedBy: CN=John Doe,OU=Sales,$BASE

dn: CN=ws02,OU=Workstations,$BASE
changetype: modify
replace: userAccountControl
userAccountControl: 4096
-
replace: dNSHostName
dNSHostName: ws02.acme.test
-
replace: operatingSystem
operatingSystem: Windows 11 Enterprise
-
replace: operatingSystemVersion
operatingSystemVersion: 10.0 (22631)

dn: CN=srv01,OU=Servers,$BASE
changetype: modify
replace: userAccountControl
userAccountControl: 4096
-
replace: dNSHostName
dNSHostName: srv01.acme.test
-
replace: operatingSystem
operatingSystem: Windows Server 2019 Standard
-
replace: operatingSystemVersion
operatingSystemVersion: 10.0 (17763)

dn: CN=lab01,OU=Lab,OU=Engineering,$BASE
changetype: modify
replace: userAccountControl
userAccountControl: 4096
-
replace: dNSHostName
dNSHostName: lab01.acme.test
-
replace: operatingSystem
operatingSystem: Ubuntu 22.04

dn: CN=Anna Smith,OU=Sales,$BASE
changetype: modify
replace: manager
manager: CN=John Doe,OU=Sales,$BASE

dn: CN={5C3F7E2A-9B1D-4E61-8A0F-3D2B1C4E5F60},CN=Policies,CN=System,$BASE
changetype: add
objectClass: groupPolicyContainer
displayName: Workstation Policy
flags: 1
versionNumber: 3
gPCFunctionalityVersion: 2
gPCFileSysPath: \\\\acme.test\\sysvol\\acme.test\\Policies\\{5C3F7E2A-9B1D-4E61-8A0F-3D2B1C4E5F60}

dn: OU=Workstations,$BASE
changetype: modify
replace: gPLink
gPLink: [LDAP://CN={5C3F7E2A-9B1D-4E61-8A0F-3D2B1C4E5F60},CN=Policies,CN=System,$BASE;0]

dn: OU=Sales,$BASE
changetype: modify
replace: gPLink
gPLink: [LDAP://cn={31B2F340-016D-11D2-945F-00C04FB984F9},cn=policies,cn=system,$BASE;2]
EOF
	touch "$DIR/.filled"
fi

samba -D -s "$CONF"
for i in $(seq 1 60); do
	if answers; then
		echo "samba-ad: AD DC ACME.TEST on 127.0.0.1:389/636 (data in $DIR)"
		exit 0
	fi
	sleep 1
done
echo "samba-ad: the DC did not answer on 127.0.0.1:636; see $DIR/log" >&2
exit 1
