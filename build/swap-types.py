#!/usr/bin/env python3
"""Swaps the app package's resource types 0x01 and 0x03 in an aapt v1 APK and its R.java files.

aapt v1 requires attr to be the package's first type (0x7f01); the committed R classes have anim at 0x7f01 and attr
at 0x7f03. android-prep.sh builds the table with the two swapped; this puts them back: the type chunks' ids, the
type-name pool, every reference in the table (values, bag keys, bag parents) and in the compiled XML files, and the
generated R.java files. usage: swap-types.py <apk> <generated R dir>
"""
import os, re, struct, sys, zipfile

A, B = 0x01, 0x03
REFS = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap(ref):
    if ref >> 24 == 0x7f and (ref >> 16) & 0xff in (A, B):
        return (ref & 0xff00ffff) | ((A + B - ((ref >> 16) & 0xff)) << 16)
    return ref


def fix_u32(buf, off):
    struct.pack_into('<I', buf, off, swap(struct.unpack_from('<I', buf, off)[0]))


def fix_value(buf, off):  # Res_value: size(2) res0(1) dataType(1) data(4)
    if buf[off + 3] in REFS:
        fix_u32(buf, off + 4)


def table(buf):
    _, hsize, _ = struct.unpack_from('<HHI', buf, 0)
    off = hsize
    while off < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, off + 8)[0] == 0x7f:
            package(buf, off, chsize, csize)
        off += csize


def package(buf, base, hsize, size):
    type_strings = struct.unpack_from('<I', buf, base + 268)[0]
    # the type-name pool is indexed by type id - 1: swap its first and third string offsets
    pool = base + type_strings
    phsize = struct.unpack_from('<H', buf, pool + 2)[0]
    offs = pool + phsize
    first, third = struct.unpack_from('<I', buf, offs)[0], struct.unpack_from('<I', buf, offs + 8)[0]
    struct.pack_into('<I', buf, offs, third)
    struct.pack_into('<I', buf, offs + 8, first)
    off = base + hsize
    while off < base + size:
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype in (0x0201, 0x0202) and buf[off + 8] in (A, B):
            buf[off + 8] = A + B - buf[off + 8]
        if ctype == 0x0201:
            entries(buf, off, chsize)
        off += csize


def entries(buf, off, hsize):
    count, start = struct.unpack_from('<II', buf, off + 12)
    flags = buf[off + 9]
    for i in range(count):
        if flags & 0x01:  # sparse: (idx u16, offset/4 u16)
            eoff = struct.unpack_from('<H', buf, off + hsize + 4 * i + 2)[0] * 4
        elif flags & 0x02:  # 16-bit offsets
            e = struct.unpack_from('<H', buf, off + hsize + 2 * i)[0]
            if e == 0xffff:
                continue
            eoff = e * 4
        else:
            eoff = struct.unpack_from('<I', buf, off + hsize + 4 * i)[0]
            if eoff == 0xffffffff:
                continue
        e = off + start + eoff
        esize, eflags = struct.unpack_from('<HH', buf, e)
        if eflags & 0x0001:  # complex: parent, count, then (name, Res_value) pairs
            fix_u32(buf, e + 8)
            n = struct.unpack_from('<I', buf, e + 12)[0]
            m = e + esize
            for _ in range(n):
                fix_u32(buf, m)
                fix_value(buf, m + 4)
                m += 12
        else:
            fix_value(buf, e + esize)


def xml(buf):
    _, hsize, _ = struct.unpack_from('<HHI', buf, 0)
    off = hsize
    while off < len(buf):
        ctype, chsize, csize = struct.unpack_from('<HHI', buf, off)
        if ctype == 0x0180:  # resource map
            for o in range(off + chsize, off + csize, 4):
                fix_u32(buf, o)
        elif ctype == 0x0102:  # start element
            ext = off + chsize
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(acount):
                fix_value(buf, ext + astart + i * asize + 12)
        off += csize


def main(apk, gen):
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    tmp = apk + '.tmp'
    with zipfile.ZipFile(tmp, 'w') as z:
        for info, data in items:
            name = info.filename
            if name == 'resources.arsc':
                data = bytearray(data); table(data)
            elif name.endswith('.xml') and data[:2] == b'\x03\x00':
                data = bytearray(data); xml(data)
            z.writestr(info, bytes(data))
    os.replace(tmp, apk)
    for root, _, files in os.walk(gen):
        for f in files:
            if f == 'R.java':
                p = os.path.join(root, f)
                s = open(p).read()
                s = re.sub(r'0x7f0([13])', lambda m: '0x7f0' + ('3' if m.group(1) == '1' else '1'), s)
                open(p, 'w').write(s)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
