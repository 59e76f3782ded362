#!/bin/bash
# A MariaDB replica of the instance of mariadb.sh, for the MySQL probe on a replica: a private instance in
# /var/tmp/discovery-mariadb-replica on 127.0.0.1:3307 (server id 2), replicating 127.0.0.1:3306 as user
# repl from the start of its binary log, so the user discovery and the databases are the same there.
# Idempotent; runs as root.
set -e

bash "$(dirname "$0")/mariadb.sh"

DIR=/var/tmp/discovery-mariadb-replica
SOCK=$DIR/mysqld.sock

answers() {
	mariadb --protocol=TCP -h 127.0.0.1 -P 3307 -u discovery -p'D1sc0very!Pw' --connect-timeout=3 \
		-N -e "SHOW GLOBAL STATUS LIKE 'Slave_running'" 2>/dev/null | grep -q ON
}

if answers; then
	echo "mariadb replica: already running on 127.0.0.1:3307"
	exit 0
fi
if [ -f "$DIR/mysqld.pid" ] && kill -0 "$(cat "$DIR/mysqld.pid")" 2>/dev/null; then
	kill "$(cat "$DIR/mysqld.pid")" || true
	sleep 3
fi

rm -rf "$DIR"
mkdir -p "$DIR/data"
chown -R mysql:mysql "$DIR"
mariadb-install-db --user=mysql --datadir="$DIR/data" --auth-root-authentication-method=socket \
	--skip-test-db >"$DIR/install.log" 2>&1
setsid mariadbd --no-defaults --user=mysql --datadir="$DIR/data" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
	--port=3307 --bind-address=127.0.0.1 --skip-name-resolve --server-id=2 --log-error="$DIR/error.log" >/dev/null 2>&1 &
for i in $(seq 1 60); do
	mariadb -S "$SOCK" -u root -e "SELECT 1" >/dev/null 2>&1 && break
	sleep 1
done
mariadb -S "$SOCK" -u root -e "CHANGE MASTER TO MASTER_HOST='127.0.0.1', MASTER_PORT=3306, MASTER_USER='repl',
	MASTER_PASSWORD='R3pl1ca!Pw', MASTER_LOG_FILE='mysql-bin.000001', MASTER_LOG_POS=4, MASTER_USE_GTID=no; START SLAVE;"

for i in $(seq 1 30); do
	if answers; then
		echo "mariadb replica: replicating 127.0.0.1:3306 on 127.0.0.1:3307"
		exit 0
	fi
	sleep 1
done
echo "mariadb replica: not replicating on 127.0.0.1:3307 (see $DIR/error.log)" >&2
exit 1
