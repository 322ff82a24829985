#!/usr/bin/env python3
"""Builds the disc folder that FirstPlayXlet runs from.

Usage: python3 disc/mkdisc.py [startup.properties] [disc folder]
Defaults: disc/startup.properties and target/disc. Needs target/fox.jar (mvn package).
The file layouts are those of ../shared/disc-notes.md; one blank clip serves every playlist.
"""
import os
import shutil
import struct
import subprocess
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BDJ_JAR = "/usr/share/java/libbluray-j2se-1.3.4.jar"
ORG_ID = 0x0FF10001
# 1 FSK warning, 2 Dutch trailer, 3 firmware update, 4 invalid region, 5 invalid parental level,
# 6 application 0x4001, 10 and 11 the feature (GPR 5 == 7 and != 7); startup.properties names them.
PLAYLISTS = (1, 2, 3, 4, 5, 6, 10, 11)
PACKETS = 32


def u8(v): return struct.pack(">B", v)
def u16(v): return struct.pack(">H", v)
def u32(v): return struct.pack(">I", v)
def block(data): return u32(len(data)) + data


def string(s):
	s = s.encode()
	return u8(len(s)) + s + (b"\0" if len(s) % 2 == 0 else b"")


def index():
	first_play = u32(2 << 30) + u16(2 << 14) + b"00000\0"
	top_menu = u32(1 << 30) + u16(0) + u16(0xFFFF) + u32(0)
	title1 = u32(1 << 30) + u16(0) + u16(0) + u32(0)
	indexes = block(first_play + top_menu + u16(1) + title1)
	return b"INDX0200" + u32(78) + u32(0) + bytes(24) + block(bytes(34)) + indexes


def movie_objects():
	# Title 1: if GPR 5 == 7 play playlist 10; if GPR 5 != 7 play playlist 11.
	eq, ne, play = bytes([0x48, 0x40, 2, 0]), bytes([0x48, 0x40, 3, 0]), bytes([0x22, 0x80, 0, 0])
	cmds = [eq + u32(5) + u32(7), play + u32(10) + u32(0), ne + u32(5) + u32(7), play + u32(11) + u32(0)]
	obj = u16(0) + u16(len(cmds)) + b"".join(cmds)
	return b"MOBJ0200" + u32(0) + bytes(28) + block(u32(0) + u16(1) + obj)


def app(control, aid, jar, cls):
	profile = u16(1) + bytes([1, 0, 0, 0])
	return (u8(control) + u8(1 << 4) + u32(ORG_ID) + u16(aid) + bytes(10) + u16(1 << 12) + profile
		+ u8(1) + u8(0xF0) + u16(0) + string("") + u16(0) + string(jar) + string("") + string(cls) + u8(0) + u8(0))


def bdjo():
	terminal = block(b"*****" + u8(1 << 4) + bytes(4))
	cache = block(u8(2) + u8(0) + b"".join(u8(1) + j.encode() + b"*.*" + bytes(3) for j in ("00000", "00001")))
	playlists = block(u32(1 << 20))
	apps = block(u8(2) + u8(0) + app(1, 0x4000, "00000", "com.lormevio.fox.FirstPlayXlet")
		+ app(2, 0x4001, "00001", "DiscAppXlet"))
	return b"BDJO0200" + bytes(40) + terminal + cache + playlists + apps + u32(0) + u16(0)


def playlist():
	item = b"00000M2TS" + u16(1) + u8(0) + u32(0) + u32(45000 * 5) + bytes(8) + u8(0) + u8(0) + u16(0) + u16(14) + bytes(14)
	pl = block(u16(0) + u16(2) + u16(0) + (u16(len(item)) + item) * 2)
	marks = block(u16(1) + u8(0) + u8(1) + u16(0) + u32(0) + u16(0xFFFF) + u32(0))
	return b"MPLS0200" + u32(58) + u32(58 + len(pl)) + u32(0) + bytes(20) + block(u8(0) + u8(1) + bytes(12)) + pl + marks


def clip_info():
	ts_type = u16(30) + u8(0x80) + b"HDMV" + bytes(25)
	info = block(u16(0) + u8(1) + u8(1) + u32(0) + u32(48000) + u32(PACKETS) + bytes(128) + ts_type)
	seq = block(u8(0) + u8(1) + u32(0) + u8(1) + u8(0) + u16(0x1001) + u32(0) + u32(0) + u32(45000 * 5))
	prog = block(u8(0) + u8(1) + u32(0) + u16(0x100) + u8(0) + u8(0))
	table = u32(12) + u32(0) + u32(0) + u32(1 << 28)
	ep_map = u8(0) + u8(1) + u16(0x1011) + struct.pack(">Q", (1 << 34) | (1 << 18) | 1)[2:] + u32(14) + table
	cpi = block(u16(1) + ep_map)
	start = 40 + len(info)
	return (b"HDMV0200" + u32(start) + u32(start + len(seq)) + u32(start + len(seq) + len(prog))
		+ u32(start + len(seq) + len(prog) + len(cpi)) + u32(0) + bytes(12) + info + seq + prog + cpi + u32(0))


def stream():
	null = b"\x47\x1f\xff\x10" + b"\xff" * 184
	return b"".join(u32(i * 300) + null for i in range(PACKETS))


def write(path, data):
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, "wb") as f:
		f.write(data)


def app_jar(out):
	"""Application 0x4001: the stand-in xlet of stubs/ with the unnamed package it uses."""
	classes = os.path.join(ROOT, "target", "stub-classes")
	subprocess.check_call(["javac", "-nowarn", "--release", "8", "-cp", BDJ_JAR + ":" + os.path.join(ROOT, "target", "classes"),
		"-d", classes, os.path.join(ROOT, "stubs", "DiscAppXlet.java")])
	subprocess.check_call(["jar", "cf", out, "-C", classes, ".", "-C", os.path.join(ROOT, "target", "classes"), "unnamed"])


def main():
	props = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "disc", "startup.properties")
	disc = sys.argv[2] if len(sys.argv) > 2 else os.path.join(ROOT, "target", "disc")
	shutil.rmtree(disc, ignore_errors=True)
	bdmv = os.path.join(disc, "BDMV")
	write(os.path.join(bdmv, "index.bdmv"), index())
	write(os.path.join(bdmv, "MovieObject.bdmv"), movie_objects())
	write(os.path.join(bdmv, "BDJO", "00000.bdjo"), bdjo())
	for n in PLAYLISTS:
		write(os.path.join(bdmv, "PLAYLIST", "%05d.mpls" % n), playlist())
	write(os.path.join(bdmv, "CLIPINF", "00000.clpi"), clip_info())
	write(os.path.join(bdmv, "STREAM", "00000.m2ts"), stream())
	write(os.path.join(disc, "CERTIFICATE", "id.bdmv"), b"BDID0200" + u32(40) + u32(0) + bytes(24) + u32(ORG_ID) + bytes(range(1, 17)))
	write(os.path.join(bdmv, "JAR", "99901", "startup.properties"), open(props, "rb").read())
	shutil.copy(os.path.join(ROOT, "target", "fox.jar"), os.path.join(bdmv, "JAR", "00000.jar"))
	app_jar(os.path.join(bdmv, "JAR", "00001.jar"))


if __name__ == "__main__":
	main()
