#!/bin/sh
# Start the app under Robolectric from a command line (not a test).
# usage: tools/run-app.sh [--png FILE] [pref:KEY=VALUE] [type:LABEL:TEXT] [click:TEXT] [wait:TEXT]
#        [push:KEY=VALUE,KEY=VALUE...] [token:T] ...
cd "$(dirname "$0")/.." || exit 1
args=""
for a in "$@"; do args="$args \"$a\""; done
exec mvn -B -q test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  "-Dexec.args=-cp %classpath com.example.ricohthetacontroller.RunApp $args"
