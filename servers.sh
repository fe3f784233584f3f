#!/usr/bin/env bash
# Installs (when missing) and starts on loopback the servers Security talks to:
# MariaDB (database "security", schema loaded), Redis, an FTP server and LibreOffice headless.
set -e
cd "$(dirname "$0")"
pkgs="mariadb-server redis-server python3-pyftpdlib libreoffice-writer-nogui libreoffice-calc-nogui libreoffice-impress-nogui"
missing=$(for p in $pkgs; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() {
    for _ in $(seq 90); do up "$1" && return 0; sleep 1; done
    echo "nothing listens on 127.0.0.1:$1" >&2
    exit 1
}

up 3306 || service mariadb start
wait_up 3306
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS security DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
GRANT ALL ON security.* TO 'security'@'localhost';
SQL
mysql -uroot security < src/main/resources/schema.sql

up 6379 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes
if ! up 2121; then
    mkdir -p /var/tmp/security-ftp
    setsid nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -w -d /var/tmp/security-ftp \
        -u security -P security > /tmp/security-ftp.log 2>&1 &
fi
if ! up 8100; then
    setsid nohup soffice --headless --invisible --norestore --nologo \
        "--accept=socket,host=127.0.0.1,port=8100;urp;" > /tmp/security-soffice.log 2>&1 &
fi
for port in 6379 2121 8100; do wait_up $port; done
echo "servers up: mariadb 3306, redis 6379, ftp 2121, soffice 8100"
