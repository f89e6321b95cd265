#!/bin/bash
# Stand-in for card readers: installs Debian's pcscd and vsmartcard-vpcd when missing, and starts
# pcscd when it is not running. vpcd adds two readers, "Virtual PCD 00 00" (cards connect to TCP
# 127.0.0.1:35963) and "Virtual PCD 00 01" (port 35964); stubs/VirtualCard.java is the card.
set -e
if ! dpkg -s pcscd vsmartcard-vpcd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pcscd vsmartcard-vpcd >/dev/null
fi
if ! pgrep -x pcscd >/dev/null; then
	pcscd
	sleep 1
fi
