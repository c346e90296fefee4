#!/usr/bin/env bash
# STAND-IN: packs the test build toolchain (stubs/toolchain/tree) into the asset that "Enable
# on-device builds" installs as /opt/toolchain. A device gets an Android SDK there; none can be
# had on this machine, so the tree is a README and tools that say they are stand-ins.
#
# Usage (from the repo root):  bash stubs/toolchain/build.sh
#   writes build/assets/toolchain.tar.gz and build/assets/toolchain.tar.gz.sha256 (the same bytes
#   for the same tree: fixed owner, order and times).
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")/../.."
OUT=build/assets TREE=stubs/toolchain/tree
mkdir -p "$OUT"
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
(cd "$TREE" && tar --owner=0 --group=0 --numeric-owner --sort=name --mtime=@0 -cf - $(ls -A)) | gzip -n > "$TMP/toolchain.tar.gz"
mv "$TMP/toolchain.tar.gz" "$OUT/toolchain.tar.gz"
sha256sum "$OUT/toolchain.tar.gz" | cut -d' ' -f1 > "$OUT/toolchain.tar.gz.sha256"
echo "toolchain: built $OUT/toolchain.tar.gz (sha256 $(cat "$OUT/toolchain.tar.gz.sha256"))"
