#!/bin/sh
# Provides what the documents servlet needs on this machine: PostgreSQL with the database and its
# tables, OpenLDAP slapd with the sample directory, and the spool directory. Idempotent; run as root
# from anywhere.
set -e
cd "$(dirname "$0")/.."
conf() { sed -n "s/^$1=//p" etc/comfire.conf; }
DBUSER=$(conf DBUSER) DBPASSWORD=$(conf DBPASSWORD) BASE=$(conf LDAPBASE)
DBNAME=$(conf DBURL | sed 's,.*/,,')
DOMAIN=$(echo "$BASE" | sed 's/dc=//g; s/,/./g')
ADMIN="cn=admin,$BASE" ADMINPW=admin

# Packages
if ! command -v pg_ctlcluster >/dev/null || ! command -v slapd >/dev/null || ! command -v ldapadd >/dev/null; then
	apt-get update -q
	echo "slapd slapd/domain string $DOMAIN
slapd shared/organization string calralia
slapd slapd/password1 password $ADMINPW
slapd slapd/password2 password $ADMINPW
slapd slapd/no_configuration boolean false" | debconf-set-selections
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql slapd ldap-utils
fi

# PostgreSQL
if ! pg_isready -q -h localhost; then
	pg_ctlcluster $(pg_lsclusters -h | awk 'NR==1 {print $1, $2}') start
	until pg_isready -q -h localhost; do sleep 1; done
fi
psql_admin() { runuser -u postgres -- psql -q -tA -c "$1"; }
[ -n "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname='$DBUSER'")" ] ||
	psql_admin "CREATE ROLE $DBUSER LOGIN PASSWORD '$DBPASSWORD'"
[ -n "$(psql_admin "SELECT 1 FROM pg_database WHERE datname='$DBNAME'")" ] ||
	psql_admin "CREATE DATABASE $DBNAME OWNER $DBUSER"
PGPASSWORD=$DBPASSWORD PGOPTIONS='-c client_min_messages=warning' \
	psql -q -h localhost -U "$DBUSER" -d "$DBNAME" -v ON_ERROR_STOP=1 -f etc/documents.sql

# OpenLDAP
if ! ldapsearch -x -H ldap://127.0.0.1/ -b "" -s base >/dev/null 2>&1; then
	slapd -h "ldap://127.0.0.1:389/ ldapi:///" -u openldap -g openldap
	until ldapsearch -x -H ldap://127.0.0.1/ -b "" -s base >/dev/null 2>&1; do sleep 1; done
fi
ldapsearch -Q -LLL -Y EXTERNAL -H ldapi:/// -b cn=schema,cn=config "(cn=*intranet)" dn | grep -q intranet ||
	ldapadd -Q -Y EXTERNAL -H ldapi:/// -f etc/directory-schema.ldif >/dev/null
ldapsearch -x -LLL -H ldap://127.0.0.1/ -b "ou=Users,$BASE" -s base dn >/dev/null 2>&1 ||
	ldapadd -x -H ldap://127.0.0.1/ -D "$ADMIN" -w "$ADMINPW" -f etc/directory.ldif >/dev/null

# Spool
mkdir -p "$(conf FILESPOOLPATH)"
