#!/bin/sh
# load_pbf.sh <pbf file> <database> <user> <password>: loads a PBF into the osmosis pgsnapshot tables of public.
exec osmosis -q --read-pbf file="$1" --write-pgsql host=localhost database="$2" user="$3" password="$4" > "$1.log" 2>&1
