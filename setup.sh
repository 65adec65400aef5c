#!/usr/bin/env bash
# Installs what the demo studio's jobs need from Debian (run as root) and links Debian's
# FFmpeg where Playwright looks for it when it records video.
set -euo pipefail
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends \
  chromium ffmpeg espeak-ng fonts-dejavu-core python3
dir="${PLAYWRIGHT_BROWSERS_PATH:-/opt/playwright}"
mkdir -p "$dir/ffmpeg-1011"
ln -sf /usr/bin/ffmpeg "$dir/ffmpeg-1011/ffmpeg-linux"
