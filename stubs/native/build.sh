#!/usr/bin/env bash
# Builds the stand-in native libraries (see jni.c) for the JVM: target/native/libjni.so, libskey.so and libARM_ARCH.so
# (JcnApplication loads "jni", Myjni loads "skey", FFmpeg's ArmArchHelper loads "ARM_ARCH"; one source serves all three).
set -euo pipefail
cd "$(dirname "$0")/../.."
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
out="${1:-target/native}"
mkdir -p "$out"
for lib in jni skey ARM_ARCH; do
  gcc -shared -fPIC -O2 -std=c99 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/lib$lib.so" stubs/native/jni.c
done
