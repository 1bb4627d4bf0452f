#!/usr/bin/env bash
# Starts the test Samba server on loopback, runs the given command, and stops the server after.
# Port: SMB_TEST_PORT (445 by default; jcifs-ng lists the shares over SMB2 on 445 only). Login: tester / secret123. One writable share, "share",
# holding a few files, folders, pictures, a web page and a video; the tests read them.
set -euo pipefail
export SMB_TEST_PORT=${SMB_TEST_PORT:-445}
D=$(mktemp -d /tmp/nb-samba.XXXXXX)
mkdir -p $D/{private,lock,state,cache,run,ncalrpc,log} $D/share/photos $D/share/docs/inner
id tester >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin tester
cat > $D/smb.conf <<CONF
[global]
  server role = standalone server
  smb ports = $SMB_TEST_PORT
  interfaces = lo
  bind interfaces only = yes
  disable netbios = yes
  server min protocol = NT1
  private dir = $D/private
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  pid directory = $D/run
  ncalrpc dir = $D/ncalrpc
  log file = $D/log/smbd.log
  passdb backend = tdbsam:$D/private/passdb.tdb
  load printers = no
  printcap name = /dev/null
[share]
  path = $D/share
  read only = no
  valid users = tester
  force user = root
CONF
python3 - $D/share <<'PY'
import struct, sys, zlib
def png(path, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * 16 for _ in range(16))
    open(path, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
                           + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
d = sys.argv[1]
png(d + "/photos/a.png", (200, 0, 0)); png(d + "/photos/b.png", (0, 200, 0)); png(d + "/photos/c.png", (0, 0, 200))
open(d + "/photos/notes.txt", "w").write("not a picture\n")
open(d + "/readme.txt", "w").write("test share\n")
open(d + "/index.html", "w").write("<html><body><h1>Hello</h1></body></html>\n")
open(d + "/docs/inner/deep.txt", "w").write("deep\n")
PY
# A short MP4 container (ftyp box, empty mdat) standing for a video file.
printf '\x00\x00\x00\x18ftypmp42\x00\x00\x00\x00mp42isom\x00\x00\x00\x08mdat' > $D/share/movie.mp4
chmod -R a+rwX $D/share
printf 'secret123\nsecret123\n' | smbpasswd -c $D/smb.conf -s -a tester >/dev/null
smbd -D -s $D/smb.conf
stop() { kill "$(cat $D/run/smbd.pid 2>/dev/null)" 2>/dev/null || true; rm -rf $D; }
trap stop EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$SMB_TEST_PORT) 2>/dev/null && break; sleep 0.2; done
"$@"
