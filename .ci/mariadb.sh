#!/usr/bin/env bash
# Installs (Debian packages), starts and prepares the MariaDB server the tests and gadgets use:
# 127.0.0.1:3306, database "security", user "security" / password "security", who may also create
# the databases the gadgets name (their connections create a missing one). Idempotent.
set -e
export PATH="$PATH:/usr/sbin:/sbin"
DB=${DB_NAME:-security}; DBUSER=${DB_USER:-security}; DBPASS=${DB_PASSWORD:-security}
up() { mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1; }
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq >/dev/null
  apt-get install -y -qq mariadb-server >/dev/null
fi
if ! up; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  if [ ! -d /var/lib/mysql/mysql ]; then
    mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  fi
  (setsid mysqld_safe --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 \
     --log-error=/tmp/mariadb.log >/dev/null 2>&1 < /dev/null &)
  for i in $(seq 1 60); do up && break; sleep 1; done
  up || { echo "MariaDB did not start, see /tmp/mariadb.log" >&2; exit 1; }
fi
mysql --protocol=socket -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1' IDENTIFIED BY '$DBPASS';
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
GRANT ALL PRIVILEGES ON *.* TO '$DBUSER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON *.* TO '$DBUSER'@'localhost';
SQL
