#!/usr/bin/env bash
# Stand-in for the remote lists server: serves stubs/app-lists.json on 127.0.0.1:8765.
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$(dirname "$0")"
