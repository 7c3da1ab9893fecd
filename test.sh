#!/bin/bash
# Builds the project and runs all its tests on this machine:
# installs PostgreSQL and MariaDB from Debian's packages when missing, starts them, creates the
# test database and user on each, installs the login error view, then runs mvn -B verify.
# The tests read the same settings (environment variables or -D system properties).
set -e
cd "$(dirname "$0")"

export XERVLET_PG_HOST=${XERVLET_PG_HOST:-127.0.0.1} XERVLET_PG_PORT=${XERVLET_PG_PORT:-5432}
export XERVLET_MY_HOST=${XERVLET_MY_HOST:-127.0.0.1} XERVLET_MY_PORT=${XERVLET_MY_PORT:-3306}
export XERVLET_DB=${XERVLET_DB:-xervlet_test} XERVLET_DB_USER=${XERVLET_DB_USER:-xervlet}
export XERVLET_DB_PASSWORD=${XERVLET_DB_PASSWORD:-xervlet}

missing=""
command -v pg_ctlcluster >/dev/null || missing="$missing postgresql"
command -v mariadbd >/dev/null || missing="$missing mariadb-server"
command -v mvn >/dev/null || missing="$missing maven"
if [ -n "$missing" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi

# PostgreSQL
pgversion=$(ls /etc/postgresql | sort -n | tail -1)
pg_ctlcluster "$pgversion" main start 2>/dev/null || true
for i in $(seq 30); do pg_isready -q -h "$XERVLET_PG_HOST" -p "$XERVLET_PG_PORT" && break; sleep 1; done
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<SQL
select 'create user $XERVLET_DB_USER' where not exists (select from pg_roles where rolname = '$XERVLET_DB_USER')\gexec
alter user $XERVLET_DB_USER password '$XERVLET_DB_PASSWORD';
select 'create database $XERVLET_DB owner $XERVLET_DB_USER' where not exists (select from pg_database where datname = '$XERVLET_DB')\gexec
SQL

# MariaDB
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start || service mysql start
fi
for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
mysql <<SQL
create database if not exists $XERVLET_DB;
create user if not exists '$XERVLET_DB_USER'@'localhost' identified by '$XERVLET_DB_PASSWORD';
create user if not exists '$XERVLET_DB_USER'@'127.0.0.1' identified by '$XERVLET_DB_PASSWORD';
grant all on $XERVLET_DB.* to '$XERVLET_DB_USER'@'localhost';
grant all on $XERVLET_DB.* to '$XERVLET_DB_USER'@'127.0.0.1';
SQL

# the view that ServletCommand.logHack reads
install -D -m 644 src/main/resources/loginError.htm /usr/local/beans/vcm/html/loginError.htm

mvn -B verify
