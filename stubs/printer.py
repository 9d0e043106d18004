#!/usr/bin/env python3
"""Stand-in for the TTL label printer, which is a device and is not rebuilt here.

Opens a pseudo-terminal in raw mode and links /dev/NAME to it, so that the library opens it with
comName NAME. Prints each chunk that arrives as upper-case hex bytes on a line of its own and
answers each status request (10 04 n) with the status byte STATUS. Runs until it is stopped.

Usage: python3 stubs/printer.py [NAME [STATUS]]   (defaults: ttyPRN 12; STATUS in hex)
"""
import os
import pty
import signal
import sys
import tty

name = sys.argv[1] if len(sys.argv) > 1 else "ttyPRN"
status = bytes([int(sys.argv[2] if len(sys.argv) > 2 else "12", 16)])
link = "/dev/" + name

signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
print("printer on " + link, flush=True)

pending = b""
try:
    while True:
        chunk = os.read(master, 4096)
        print(" ".join("%02X" % b for b in chunk), flush=True)
        pending += chunk
        # A request may be split between chunks: keep what could start one.
        while True:
            i = pending.find(b"\x10\x04")
            if i < 0 or i + 2 >= len(pending):
                break
            os.write(master, status)
            pending = pending[i + 3:]
        pending = pending[-2:]
finally:
    os.remove(link)
