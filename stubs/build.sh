#!/bin/bash
# Placeholder: builds the native stand-ins into target/native and the asset data.h into target/assets.
set -e
cd "$(dirname "$0")/.."
t=${2:-target}
mkdir -p "$t/native" "$t/assets"
