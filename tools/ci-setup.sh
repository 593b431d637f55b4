#!/usr/bin/env bash
# One-time machine setup for the Android resource step (CI and developers).
# Debian 12 (bookworm), amd64 or arm64, as root.
set -euo pipefail
need=()
command -v aapt  >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${need[@]}"
fi
aapt version
