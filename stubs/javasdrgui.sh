#!/bin/sh
# Starts the desktop program JavaSDRGUI (not part of the program: a start script for this host).
# The window opens on a virtual X server (Xvfb, through xvfb-run) unless $DISPLAY is set, and its
# sound goes to the ALSA stand-in stubs/asound.conf (raw PCM into $JAVASDR_AUDIO_FILE, if set).
# Build first: mvn -B -q compile. Recordings are written to the current folder.
root=$(cd "$(dirname "$0")/.." && pwd)
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$root/stubs/asound.conf"
if [ -n "$DISPLAY" ]; then
	exec java -cp "$root/target/classes" lorvoro.sdr.main.JavaSDRGUI
fi
exec xvfb-run -a -s "-screen 0 1400x1000x24" java -cp "$root/target/classes" lorvoro.sdr.main.JavaSDRGUI
