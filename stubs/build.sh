#!/bin/bash
# Builds the native stand-ins into target/native and the asset data.h into target/assets.
# Usage: bash stubs/build.sh <java.home> [target dir]
# Needs gcc, pkg-config, libavformat-dev, libavcodec-dev, libavutil-dev, libarchive-dev.
set -e
cd "$(dirname "$0")/.."
t=${2:-target}
jdk=$1
[ -f "$jdk/include/jni.h" ] || jdk=$jdk/..
cc="gcc -shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
mkdir -p "$t/native" "$t/assets"
$cc -o "$t/native/libijkffmpeg.so" stubs/native/ijkffmpeg.c $(pkg-config --cflags --libs libavformat)
$cc -o "$t/native/libijkgrabinfo.so" stubs/native/ijkgrabinfo.c \
    $(pkg-config --cflags --libs libavformat libavcodec libavutil) -lpthread -lm
$cc -o "$t/native/libnative.so" stubs/native/native.c $(pkg-config --cflags --libs libarchive)
# The two stand-in executables, as the top-level entries armeabi-v7a and arm64 of a plain tar.
tar -cf "$t/assets/data.h" -C stubs/ffmpeg --mode=755 --owner=0 --group=0 armeabi-v7a arm64
