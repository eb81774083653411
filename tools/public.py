#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from src/main/java/com/xm/px/R.java,
so that aapt gives every resource that res/ defines the id R.java holds. Run after adding resources."""
import os, re, glob
top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
r = open(os.path.join(top, 'src/main/java/com/xm/px/R.java'), encoding='utf-8').read()
ids = {}
for m in re.finditer(r'class (\w+) \{(.*?)\n    \}', r, re.S):
    if m.group(1) == 'styleable':
        continue
    ids[m.group(1)] = re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', m.group(2))
defined = {}
for d in os.listdir(res):
    t = d.split('-')[0]
    for f in glob.glob(os.path.join(res, d, '*')):
        n = os.path.basename(f).split('.')[0]
        if t != 'values':
            defined.setdefault(t, set()).add(n)
            continue
        if os.path.basename(f) in ('public.xml', 'ids.xml'):
            continue
        x = open(f, encoding='utf-8').read()
        for tag, name in re.findall(r'<(string|color|dimen|style|attr|declare-styleable|string-array|integer-array|array|item|bool|integer|drawable)\b[^>]*?name="([^"]+)"', x):
            kind = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
            if tag == 'item':
                mt = re.search(r'<item\b[^>]*?name="%s"[^>]*?type="(\w+)"|<item\b[^>]*?type="(\w+)"[^>]*?name="%s"' % (re.escape(name), re.escape(name)), x)
                kind = mt and (mt.group(1) or mt.group(2))
            if kind:
                defined.setdefault(kind, set()).add(name.replace('.', '_'))
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n, _ in ids.get('id', []):
        o.write('    <item type="id" name="%s"/>\n' % n)
    o.write('</resources>\n')
defined['id'] = {n for n, _ in ids.get('id', [])}
styles = {}
for f in glob.glob(os.path.join(res, 'values*/*.xml')):
    for name in re.findall(r'<style\b[^>]*?name="([^"]+)"', open(f, encoding='utf-8').read()):
        styles[name.replace('.', '_')] = name
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, rows in ids.items():
        for n, v in rows:
            if n in defined.get(t, ()):
                o.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, styles.get(n, n) if t == 'style' else n, v))
    o.write('</resources>\n')
