#!/bin/sh
# Stand-in (not the platform's): lays out a stand-in gateway installation or an upgrade zip for the upgrade assistant.
# Usage: make-install.sh install DIR VERSION HTTP_PORT
#        make-install.sh zip FILE.zip VERSION [nowebapp]   (nowebapp: a zip whose gateway faults)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
MODE=$1 OUT=$2 VERSION=$3
BIN=${JAVA_HOME:+$JAVA_HOME/bin/}
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT
if [ "$MODE" = install ]; then D=$OUT; else D=$T/zip; fi
case "$(uname -m)" in aarch64|arm64) WRAPPER=libwrapper-linux-arm-64.so ;; *) WRAPPER=libwrapper-linux-x86-64.so ;; esac

mkdir -p "$D/lib/core/common" "$D/webserver/webapps" "$D/user-lib/pylib" "$D/user-lib/modules" "$T/classes" "$T/modl"
sed "s/@VERSION@/$VERSION/" "$HERE/ignition.sh" > "$D/ignition.sh"
chmod +x "$D/ignition.sh"
echo "stand-in wrapper library: its name gives the architecture" > "$D/lib/$WRAPPER"
"${BIN}javac" -d "$T/classes" "$HERE/GatewayStandIn.java" "$HERE/Upgrader.java"
echo "ignition.version=$VERSION" > "$T/classes/common.properties"
"${BIN}jar" --create --file "$D/lib/core/common/common-$VERSION.jar" -C "$T/classes" .
echo "<webapp-defaults version=\"$VERSION\"/>" > "$D/webserver/webdefault.xml"
if [ "$4" != nowebapp ]; then
  mkdir -p "$D/webserver/webapps/main/WEB-INF"
  echo "<web-app version=\"$VERSION\"/>" > "$D/webserver/webapps/main/WEB-INF/web.xml"
fi
echo "# stand-in python library $VERSION" > "$D/user-lib/pylib/standin.py"
echo "gateway.version=$VERSION" > "$D/lib/install-info.txt"

modl() { # file name, module id
  echo "<modules><module><id>$2</id><name>${1%-module.modl}</name><version>$VERSION</version></module></modules>" > "$T/modl/module.xml"
  "${BIN}jar" --create --no-manifest --file "$D/user-lib/modules/$1" -C "$T/modl" module.xml
}
modl "Reporting-module.modl" com.garvozo.reporting
if [ "$MODE" = install ]; then
  modl "Tag Historian-module.modl" com.garvozo.taghistorian
  mkdir -p "$D/user-lib/jdbc" "$D/data" "$D/logs"
  echo "stand-in jar" > "$D/user-lib/jdbc/commons-dbcp-1.4.jar"
  printf 'gateway.httpPort=%s\nconf.version=%s\n' "$4" "$VERSION" > "$D/data/ignition.conf"
  printf '{"com.garvozo.reporting": {"filename": "Reporting-module.modl", "onStartup": "RUN"},\n "com.garvozo.taghistorian": {"filename": "Tag Historian-module.modl", "onStartup": "RUN"}}\n' > "$D/data/modules.json"
  "$D/ignition.sh" checkRuntimes
else
  modl "Historian-module.modl" com.garvozo.historian
  modl "SQL Historian-module.modl" com.garvozo.historian.sql
  modl "MSSQL JDBC-module.modl" com.garvozo.jdbc.mssql
  modl "Extra-module.modl" com.garvozo.extra
  rm -f "$OUT"
  "${BIN}jar" --create --no-manifest --file "$OUT" -C "$D" .
fi
