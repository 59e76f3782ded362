#!/bin/bash
# Starts one of the stubs.saas HTTPS API stand-ins from the command line (for runs from the start).
#   stubs/saas/run.sh <class under stubs.saas> <its arguments...>
#   e.g. stubs/saas/run.sh jamf.JamfServer 8443 admin secret stubs/jamf/sample-data.json
# Builds the stubs jar (offline) when it is missing; its manifest names the libraries in ~/.m2.
set -e
stubs=$(cd "$(dirname "$0")/.." && pwd)
jar=$stubs/target/stubs-1.0.0.jar
if [ ! -f "$jar" ]; then
	mvn -o -q -B -f "$stubs/pom.xml" package -DskipTests >&2
fi
main=$1
shift
exec java -cp "$jar" "stubs.saas.$main" "$@"
