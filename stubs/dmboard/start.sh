#!/bin/sh
# Starts the stand-in for the real DM board: builds the LD_PRELOAD library (ptymodem.c) the
# programs need to use a pseudo-terminal as serial port, makes a pseudo-terminal pair with socat,
# runs DMBoard.java on one end and prints the other end, the port for line 2 of html/settings.txt.
# It runs until Ctrl-C (or until killed), then stops socat and the board.
#
# Usage: stubs/dmboard/start.sh [VERSION] [PORT]
#   VERSION  firmware version the board answers (default 4, the one D.M. Programmer requires)
#   PORT     name of the port link (default target/dmboard/ttyDM); a name like /dev/ttyUSB9
#            is one jssc lists, so D.M. Programmer finds the board with the port set to "auto"
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT="$ROOT/target/dmboard"
VERSION=${1:-4}
PORT=${2:-$OUT/ttyDM}

mkdir -p "$OUT"
gcc -shared -fPIC -o "$OUT/libptymodem.so" "$HERE/ptymodem.c" -ldl
rm -f "$OUT/board"

socat pty,rawer,link="$OUT/board" pty,rawer,link="$PORT" &
SOCAT=$!
BOARD=
trap 'kill $BOARD $SOCAT 2>/dev/null; exit' INT TERM
trap 'kill $BOARD $SOCAT 2>/dev/null' EXIT
tries=0
while [ ! -e "$OUT/board" ] || [ ! -e "$PORT" ]; do
	tries=$((tries + 1))
	if [ $tries -gt 50 ]; then
		echo "socat did not make the pseudo-terminal pair" >&2
		exit 1
	fi
	sleep 0.1
done

java "$HERE/DMBoard.java" "$OUT/board" "$VERSION" &
BOARD=$!

echo "Port: $PORT"
echo "Start the programs with LD_PRELOAD=$OUT/libptymodem.so"
wait $BOARD
