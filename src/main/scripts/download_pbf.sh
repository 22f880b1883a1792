#!/bin/sh
# download_pbf.sh <url> <dir>: downloads the PBF file into the folder.
mkdir -p "$2" && cd "$2" && exec curl -fsSLO "$1"
