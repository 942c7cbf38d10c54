#!/usr/bin/env bash
# Builds the plug-in and runs its tests inside a real Eclipse workbench under Xvfb.
# Gets what the machine lacks: xvfb, xauth and GTK 3 from Debian, Maven 3.9 from Maven Central.
set -e
cd "$(dirname "$0")"
if ! dpkg -s xvfb xauth libgtk-3-0 >/dev/null 2>&1; then
	apt-get update -qq && apt-get install -y -qq xvfb xauth libgtk-3-0
fi
mvn=target/tools/apache-maven-3.9.16/bin/mvn
if [ ! -x $mvn ]; then
	mkdir -p target/tools
	(cd target/tools && mvn -B -q dependency:copy -DoutputDirectory=. \
		-Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin && tar xzf apache-maven-3.9.16-bin.tar.gz)
fi
xvfb-run -a $mvn -B verify "$@"
