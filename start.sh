#!/usr/bin/env bash
# Starts the Eclipse IDE workbench on $DISPLAY with this plug-in and the bundles it needs, as the
# build's test run installed them (run build.sh first). Workspace: target/ide/workspace.
set -e
cd "$(dirname "$0")"
mkdir -p target/ide/configuration
cp target/work/configuration/config.ini target/ide/configuration/
exec java -jar ~/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/1.6.700/*.jar \
	-configuration target/ide/configuration -application org.eclipse.ui.ide.workbench \
	-data target/ide/workspace -consoleLog "$@"
