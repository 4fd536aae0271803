#!/usr/bin/env bash
# Starts the launcher under Robolectric (see README): ./start.sh [port]
cd "$(dirname "$0")" && mvn -B -q test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false -Dlauncher.config="${1:-land}"
