#!/usr/bin/env bash
# Starts Debian's MariaDB (if it is not running) and makes the database the PHP helper stand-in's tests use.
set -eu
if ! mysqladmin ping >/dev/null 2>&1; then
  (service mariadb start || (mysqld_safe >/dev/null 2>&1 &)) >/dev/null 2>&1 || true
  for i in $(seq 1 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS farmer_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'farmer'@'localhost' IDENTIFIED BY 'farmer';
CREATE USER IF NOT EXISTS 'farmer'@'127.0.0.1' IDENTIFIED BY 'farmer';
GRANT ALL ON farmer_test.* TO 'farmer'@'localhost';
GRANT ALL ON farmer_test.* TO 'farmer'@'127.0.0.1';
SQL
