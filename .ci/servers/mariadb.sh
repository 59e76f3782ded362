#!/bin/bash
# MariaDB (Debian mariadb-server) for the MySQL probe (mysql) and the Custom SQL probe (custom-sql).
#
# A private instance in /var/tmp/discovery-mariadb with its own datadir, listening on 127.0.0.1:3306
# only (socket $DIR/mysqld.sock). Test user discovery / D1sc0very!Pw (from '%' and 'localhost', with
# SELECT, PROCESS, REPLICATION CLIENT, SLAVE MONITOR, REPLICATION MASTER ADMIN on *.*), binary log on
# (server id 1) with user repl / R3pl1ca!Pw for the replica of mariadb-replica.sh. Databases:
# shop (customers, orders) and warehouse (items, stock, suppliers) for the MySQL probe; assets
# (computers, mobile_devices, user_accounts) for the Custom SQL probe. Idempotent; runs as root.
set -e

DIR=/var/tmp/discovery-mariadb
SOCK=$DIR/mysqld.sock
USER_NAME=discovery
USER_PW='D1sc0very!Pw'

need=()
for p in mariadb-server mariadb-client; do
	dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q -o DPkg::Lock::Timeout=600 "${need[@]}"
fi

answers() {
	mariadb --protocol=TCP -h 127.0.0.1 -P 3306 -u "$USER_NAME" -p"$USER_PW" --connect-timeout=3 \
		-N -e "SELECT COUNT(*) FROM assets.computers" >/dev/null 2>&1
}

if answers; then
	echo "mariadb: already running on 127.0.0.1:3306"
	exit 0
fi
# The package's own instance (started by the install where an init system runs) would hold port 3306.
if [ -f /run/mysqld/mysqld.pid ] && kill -0 "$(cat /run/mysqld/mysqld.pid)" 2>/dev/null; then
	service mariadb stop || kill "$(cat /run/mysqld/mysqld.pid)" || true
	sleep 2
fi
if [ -f "$DIR/mysqld.pid" ] && kill -0 "$(cat "$DIR/mysqld.pid")" 2>/dev/null; then
	kill "$(cat "$DIR/mysqld.pid")" || true
	sleep 3
fi

if [ ! -f "$DIR/.filled" ]; then
	rm -rf "$DIR"
	mkdir -p "$DIR/data"
	chown -R mysql:mysql "$DIR"
	mariadb-install-db --user=mysql --datadir="$DIR/data" --auth-root-authentication-method=socket \
		--skip-test-db >"$DIR/install.log" 2>&1
fi

setsid mariadbd --no-defaults --user=mysql --datadir="$DIR/data" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
	--port=3306 --bind-address=127.0.0.1 --skip-name-resolve --log-bin=mysql-bin --server-id=1 --log-error="$DIR/error.log" >/dev/null 2>&1 &
for i in $(seq 1 60); do
	mariadb -S "$SOCK" -u root -e "SELECT 1" >/dev/null 2>&1 && break
	sleep 1
done

if [ ! -f "$DIR/.filled" ]; then
	mariadb -S "$SOCK" -u root <<EOF
CREATE USER IF NOT EXISTS '$USER_NAME'@'%' IDENTIFIED BY '$USER_PW';
CREATE USER IF NOT EXISTS '$USER_NAME'@'localhost' IDENTIFIED BY '$USER_PW';
GRANT SELECT, PROCESS, REPLICATION CLIENT, SLAVE MONITOR, REPLICATION MASTER ADMIN ON *.* TO '$USER_NAME'@'%';
GRANT SELECT, PROCESS, REPLICATION CLIENT, SLAVE MONITOR, REPLICATION MASTER ADMIN ON *.* TO '$USER_NAME'@'localhost';
CREATE USER IF NOT EXISTS 'repl'@'%' IDENTIFIED BY 'R3pl1ca!Pw';
GRANT REPLICATION SLAVE ON *.* TO 'repl'@'%';

CREATE DATABASE shop;
CREATE TABLE shop.customers (id INT PRIMARY KEY, name VARCHAR(80), city VARCHAR(80));
CREATE TABLE shop.orders (id INT PRIMARY KEY, customer_id INT, total DECIMAL(10,2), ordered DATETIME);
INSERT INTO shop.customers VALUES (1, 'Alice Meyer', 'Berlin'), (2, 'Bob Stone', 'Hamburg'), (3, 'Carla Diaz', 'Munich');
INSERT INTO shop.orders VALUES (1, 1, 19.90, '2024-01-02 03:04:05'), (2, 1, 5.00, '2024-02-03 10:00:00'), (3, 3, 120.50, '2024-03-04 12:30:00');

CREATE DATABASE warehouse;
CREATE TABLE warehouse.items (id INT PRIMARY KEY, sku VARCHAR(20), title VARCHAR(80)) ENGINE=InnoDB;
CREATE TABLE warehouse.stock (item_id INT, place VARCHAR(20), quantity INT) ENGINE=InnoDB;
CREATE TABLE warehouse.suppliers (id INT PRIMARY KEY, name VARCHAR(80)) ENGINE=MyISAM;
INSERT INTO warehouse.items VALUES (1, 'A-100', 'Cable'), (2, 'B-200', 'Switch'), (3, 'C-300', 'Rack');
INSERT INTO warehouse.stock VALUES (1, 'R1', 40), (2, 'R2', 3), (3, 'R3', 1);
INSERT INTO warehouse.suppliers VALUES (1, 'Northwind'), (2, 'Contoso');

-- Custom SQL assets: rows 1-3 of each table are valid; the others are rows the probe rejects
-- (an empty required column, a duplicate key, an IMEI shorter than 15).
CREATE DATABASE assets;
CREATE TABLE assets.computers (id INT PRIMARY KEY, host VARCHAR(80), dom VARCHAR(80), sn VARCHAR(40), os VARCHAR(80));
INSERT INTO assets.computers VALUES
 (1, 'pc-alpha', 'corp.example', 'SN-A1001', 'Debian 12'),
 (2, 'pc-bravo', 'corp.example', 'SN-B2002', 'Windows 11'),
 (3, 'pc-charlie', 'lab.example', 'SN-C3003', 'Ubuntu 24.04'),
 (4, '', 'corp.example', 'SN-D4004', 'Windows 10'),
 (5, 'pc-echo', 'corp.example', 'SN-E5005', 'Debian 11'),
 (6, 'pc-echo', 'corp.example', 'SN-E5005', 'Debian 11');
CREATE TABLE assets.mobile_devices (id INT PRIMARY KEY, name VARCHAR(80), sn VARCHAR(40), imei VARCHAR(20), model VARCHAR(80));
INSERT INTO assets.mobile_devices VALUES
 (1, 'phone-anna', 'MSN-0001', '356938035643809', 'Pixel 8'),
 (2, 'phone-ben', 'MSN-0002', '490154203237518', 'iPhone 15'),
 (3, 'tablet-cid', 'MSN-0003', '353918059271651', 'Galaxy Tab'),
 (4, 'phone-dora', 'MSN-0004', '35693803', 'Pixel 7');
CREATE TABLE assets.user_accounts (id INT PRIMARY KEY, login VARCHAR(80), dom VARCHAR(80), email VARCHAR(120), full_name VARCHAR(120));
INSERT INTO assets.user_accounts VALUES
 (1, 'ameyer', 'CORP', 'alice.meyer@example.test', 'Alice Meyer'),
 (2, 'bstone', 'CORP', 'bob.stone@example.test', 'Bob Stone'),
 (3, 'cdiaz', 'LAB', 'carla.diaz@example.test', 'Carla Diaz'),
 (4, '', 'CORP', 'nobody@example.test', 'No Name');
EOF
	touch "$DIR/.filled"
fi

for i in $(seq 1 30); do
	if answers; then
		echo "mariadb: databases shop, warehouse, assets on 127.0.0.1:3306 (user $USER_NAME)"
		exit 0
	fi
	sleep 1
done
echo "mariadb: did not answer on 127.0.0.1:3306 (see $DIR/error.log)" >&2
exit 1
