#!/usr/bin/env bash
# Builds the stand-in native libraries (see jni.c) for the JVM: target/native/libjni.so and libskey.so
# (JcnApplication loads "jni", Myjni loads "skey"; one source serves both).
set -euo pipefail
cd "$(dirname "$0")/../.."
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
out="${1:-target/native}"
mkdir -p "$out"
for lib in jni skey; do
  gcc -shared -fPIC -O2 -std=c99 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/lib$lib.so" stubs/native/jni.c
done
