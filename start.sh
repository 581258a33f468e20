#!/usr/bin/env bash
# Starts the backend stand-in and an Eclipse IDE with this plug-in; arguments go to java (e.g. -DCONSOLE_LOGGING=ON).
set -euo pipefail
cd "$(dirname "$0")"
P=$PWD/target/repository/plugins
[ -d "$P" ] && [ -d target/classes ] || mvn -B -q package -DskipTests | sed '/^Mirroring: /d'
PORT=${BACKEND_PORT:-7150}
java -cp target/classes:lib/javax.resource-api-1.7.1.jar backend.Backend "$PORT" "${BACKEND_USER:-demo}" "${BACKEND_PASSWORD:-demo}" &
trap "kill $! 2>/dev/null" EXIT
export PATH=$PWD/stubs:$PATH
B=
for j in "$P"/*.jar; do
  case ${j##*/} in
    org.eclipse.osgi_*|com.branerix.erpln.jca.connectivity_*) continue ;;
    org.apache.felix.scr_*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) s=@2:start ;;
    org.eclipse.core.runtime_*) s=@4:start ;;
    *) s= ;;
  esac
  B+="reference:file:$j$s,"
done
# the plug-in runs from this folder, its classes from target/classes (dev mode)
java -Dosgi.bundles="${B}reference:file:$PWD/" -Dosgi.dev=target/classes -Dbackend.address="localhost:$PORT" "$@" \
  -jar "$(ls "$P"/org.eclipse.equinox.launcher_*.jar)" -application org.eclipse.ui.ide.workbench \
  -configuration target/run/configuration -data target/run/workspace -consoleLog
