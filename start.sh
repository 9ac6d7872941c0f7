#!/usr/bin/env bash
# Start command: starts prosody (stubs/prosody) and, in-process, the backend stand-in (stubs/server),
# then runs the app in Robolectric from its manifest (MainApp, then the LAUNCHER activity WelcomeActivity),
# prints the shown activity and its texts and writes target/start-welcome.png; then logs in through the
# welcome screen and does the same for MainActivity (target/start-main.png).
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/prosody/start.sh
mvn -B test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^(Shown|Texts|Screen):|Tests run:|BUILD|ERROR'
