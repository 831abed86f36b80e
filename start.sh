#!/bin/bash
# Builds the program and starts it in the working folder run/ with the stand-ins of stubs/: the account
# server stand-in on this machine, the plotter stand-in as ./chia_plot (where the real one goes) and the
# gnome-terminal stand-in on the PATH.
set -e
cd "$(dirname "$0")"
root=$PWD
mvn -q -B package -DskipTests
mkdir -p run/staging run/hdd1 run/hdd2
cp -n settings.json stubs/chia_plot run/
cp predate.sh run/
cd run
java -cp "$root/target/plot-manager.jar" "$root/stubs/AccountServer.java" 8765 "$root/stubs/accounts.txt" &
trap "kill $!" EXIT
PATH="$root/stubs:$PATH" java -jar "$root/target/plot-manager.jar"
