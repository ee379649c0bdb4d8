#!/usr/bin/env bash
# The README's test command: installs what the build needs, starts the services stand-in, builds
# and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
source build/setup.sh
mvn -B test
