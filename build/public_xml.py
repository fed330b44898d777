#!/usr/bin/env python3
"""Writes a values/public.xml that pins the ids of the committed R classes.

argv[1]: an R.java that aapt generated (it names every resource the res defines);
argv[2]: the source root holding the committed R classes (R.java of each package).
A name is pinned when the res defines it and its committed id fits the type id that most of the
committed ids of its type share. Attrs are not pinned (aapt 10 wants attr as type 1), nor
styleables (arrays of attr ids)."""
import collections, glob, re, sys

CLASS = re.compile(r'static final class (\w+)')
FIELD = re.compile(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;')

def fields(path):
    cls = None
    for line in open(path, encoding='utf-8'):
        m = CLASS.search(line)
        if m:
            cls = m.group(1)
            continue
        m = FIELD.search(line)
        if m and cls:
            yield cls, m.group(1), int(m.group(2), 0)

defined = {(c, n) for c, n, _ in fields(sys.argv[1])}
committed = {}
for path in sorted(glob.glob(sys.argv[2] + '/**/R.java', recursive=True)):
    for cls, name, value in fields(path):
        if cls in ('attr', 'styleable'):
            continue
        committed.setdefault((cls, name), value)
major = {}
for cls in {c for c, _ in committed}:
    major[cls] = collections.Counter(v >> 16 for (c, _), v in committed.items() if c == cls).most_common(1)[0][0]
used = set()
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for (cls, name), value in sorted(committed.items()):
    if (cls, name) in defined and value >> 16 == major[cls] and value not in used:
        used.add(value)
        if cls == 'id':
            # aapt 10 pins an id only when values define it; an @+id of a layout alone is not enough
            print('    <item type="id" name="%s"/>' % name)
        print('    <public type="%s" name="%s" id="0x%08x"/>' % (cls, name, value))
print('</resources>')
