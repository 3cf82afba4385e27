#!/usr/bin/env bash
# Developer aid: compiles main + stubs with javac into a private temp dir and prints the errors.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=$(mktemp -d)
if [ -f src/main/AndroidManifest.xml ]; then
  bash build/prepare.sh > $out/aapt.log 2>&1 || { echo "aapt failed:"; tail -30 $out/aapt.log; }
fi
find src/main/java stubs/java stubs/server target/generated-sources/r -name '*.java' 2>/dev/null > $out/files
javac -nowarn -Xmaxerrs 3000 -encoding UTF-8 -source 8 -target 8 -d $out/classes \
  -cp "$(cat target/cp.txt):target/aar-classes" @$out/files 2>&1 | grep -v '^warning\|^Note:' 
rm -rf $out
