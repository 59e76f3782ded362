#!/bin/bash
# OpenSSH server for the SSH probe tests (shell), on 127.0.0.1:22 only.
# Idempotent; runs as root. Creates:
#   - user discopw (password "discopw-Secret1"), may sudo (password asked)
#   - user discokey, logs in with the RSA key /var/tmp/discovery-ssh/id_rsa (PEM)
# A private sshd (config in /var/tmp/discovery-ssh) serves them; if another sshd already
# listens on 127.0.0.1:22 it is kept and only told to allow password logins.
set -e

DIR=/var/tmp/discovery-ssh
PORT=22
PW_USER=discopw
PW_PASS='discopw-Secret1'
KEY_USER=discokey

missing=""
command -v sshd >/dev/null 2>&1 || [ -x /usr/sbin/sshd ] || missing="$missing openssh-server"
command -v sudo >/dev/null 2>&1 || missing="$missing sudo"
[ -x /usr/sbin/fdisk ] || [ -x /sbin/fdisk ] || missing="$missing fdisk"
command -v ip >/dev/null 2>&1 || [ -x /usr/sbin/ip ] || missing="$missing iproute2"
[ -x /usr/sbin/route ] || [ -x /sbin/route ] || missing="$missing net-tools"
command -v free >/dev/null 2>&1 || missing="$missing procps"
if [ -n "$missing" ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q --no-install-recommends -o DPkg::Lock::Timeout=900 $missing
fi

mkdir -p "$DIR" /run/sshd
chmod 755 "$DIR"
[ -f /etc/ssh/ssh_host_ed25519_key ] || ssh-keygen -A

# users
if ! id "$PW_USER" >/dev/null 2>&1; then
	useradd -m -s /bin/bash "$PW_USER"
fi
echo "$PW_USER:$PW_PASS" | chpasswd
usermod -aG sudo "$PW_USER"
mkdir -p /etc/sudoers.d
echo "$PW_USER ALL=(ALL:ALL) ALL" > /etc/sudoers.d/discovery-test
chmod 440 /etc/sudoers.d/discovery-test

if ! id "$KEY_USER" >/dev/null 2>&1; then
	useradd -m -s /bin/bash "$KEY_USER"
fi
# a locked password ("!") would make sshd refuse even key logins under UsePAM; "*" does not
usermod -p '*' "$KEY_USER"
if [ ! -f "$DIR/id_rsa" ]; then
	ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -C "$KEY_USER@discovery-test" -f "$DIR/id_rsa"
fi
chmod 600 "$DIR/id_rsa"; chmod 644 "$DIR/id_rsa.pub"
KEY_HOME=$(getent passwd "$KEY_USER" | cut -d: -f6)
mkdir -p "$KEY_HOME/.ssh"
cp "$DIR/id_rsa.pub" "$KEY_HOME/.ssh/authorized_keys"
chown -R "$KEY_USER:$KEY_USER" "$KEY_HOME/.ssh"
chmod 700 "$KEY_HOME/.ssh"
chmod 600 "$KEY_HOME/.ssh/authorized_keys"

# private sshd config
{
	echo "ListenAddress 127.0.0.1"
	echo "Port $PORT"
	for k in /etc/ssh/ssh_host_*_key; do echo "HostKey $k"; done
	echo "PidFile $DIR/sshd.pid"
	echo "UsePAM yes"
	echo "PasswordAuthentication yes"
	echo "KbdInteractiveAuthentication yes"
	echo "PubkeyAuthentication yes"
	echo "PermitRootLogin prohibit-password"
	echo "AllowUsers $PW_USER $KEY_USER root"
	echo "MaxStartups 50:30:100"
	echo "Subsystem sftp internal-sftp"
} > "$DIR/sshd_config"
/usr/sbin/sshd -t -f "$DIR/sshd_config"

listening() {
	ss -Htln "sport = :$PORT" 2>/dev/null | grep -qE "(127\.0\.0\.1|0\.0\.0\.0|\*|\[::\]):$PORT"
}

ours=""
if [ -f "$DIR/sshd.pid" ] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null; then
	ours=$(cat "$DIR/sshd.pid")
fi

if [ -n "$ours" ]; then
	kill -HUP "$ours"
elif listening; then
	# someone else's sshd: keep it, make sure it takes passwords
	if [ -d /etc/ssh/sshd_config.d ]; then
		printf 'PasswordAuthentication yes\nKbdInteractiveAuthentication yes\n' > /etc/ssh/sshd_config.d/10-discovery-test.conf
	fi
	for p in $(pgrep -x sshd || true); do
		if [ "$(ps -o ppid= -p "$p" | tr -d ' ')" = "1" ]; then kill -HUP "$p"; fi
	done
else
	/usr/sbin/sshd -f "$DIR/sshd_config"
fi

for i in $(seq 1 50); do
	if banner=$(timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$PORT; head -c 7 <&3" 2>/dev/null) && [ "$banner" = "SSH-2.0" ]; then
		echo "openssh: ready on 127.0.0.1:$PORT (users $PW_USER, $KEY_USER; key $DIR/id_rsa)"
		exit 0
	fi
	sleep 0.2
done
echo "openssh: sshd did not answer on 127.0.0.1:$PORT" >&2
exit 1
