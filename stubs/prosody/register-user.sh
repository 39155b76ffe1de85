#!/bin/bash
# Chat-server account for a user the backend stand-in makes: uid password (see start.sh).
exec bash "$(dirname "$0")/start.sh" "$@"
