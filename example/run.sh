#!/usr/bin/env bash
# The start: boots the app under Robolectric and plays the web page from a calls file
# (JSON lines), printing one JSON line for each reply, event, started activity and notice.
# Usage: bash example/run.sh [CALLS_FILE]   (default example/sample-calls.jsonl)
set -euo pipefail
cd "$(dirname "$0")/.."
calls=$(realpath "${1:-example/sample-calls.jsonl}")
source build/setup.sh >&2
mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false -Dredirect.output=false \
  -Dstyle.color=never -Dcalls="$calls" | sed 's/\x1b\[[0-9;]*m//g' | grep '^{'
