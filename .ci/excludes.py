#!/usr/bin/env python3
"""Recompute the <excludes> list of 004_edenpower/pom.xml.

Compiles the files of 004 against the built stubs and Eden Lib without a source path, drops every
file that has an error (or uses a dropped one) until the rest compiles whole, then writes what was
dropped between the EXCLUDES markers of the pom. Needs `mvn -q install -pl stubs,002_edenlib` first.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, '004_edenpower/src/main/java')
CN_COPY = os.path.join(ROOT, '001_cn/src/main/java/com/dalbenia/edenpower/mixin/LootChestXpMixin.java')
OWN_COPY = os.path.join(SRC, 'com/dalbenia/edenpower/mixin/LootChestXpMixin.java')
POM = os.path.join(ROOT, '004_edenpower/pom.xml')
javac = os.path.join(os.environ.get('JAVA_HOME', '/usr/lib/jvm/temurin-25-jdk-amd64'), 'bin/javac')

with tempfile.NamedTemporaryFile('r') as cpf:
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-pl', '004_edenpower',
                    '-Dmdep.outputFile=' + cpf.name], cwd=ROOT, check=True, capture_output=True)
    cp = cpf.read().strip()
files = sorted(os.path.join(d, f) for d, _, fs in os.walk(SRC) for f in fs if f.endswith('.java'))
included = set(files) - {OWN_COPY}
included.add(CN_COPY)
err = re.compile(r'^(/\S+\.java):\d+: error:')
with tempfile.TemporaryDirectory() as tmp:
    while True:
        with open(os.path.join(tmp, 'files'), 'w') as fh:
            fh.write('\n'.join(sorted(included)))
        out = subprocess.run([javac, '-J-Xmx6g', '--release', '21', '-proc:none', '-implicit:none', '-nowarn',
                              '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-sourcepath', '', '-cp', cp,
                              '-d', os.path.join(tmp, 'out'), '@' + os.path.join(tmp, 'files')],
                             capture_output=True, text=True).stderr
        bad = {m.group(1) for m in map(err.match, out.splitlines()) if m}
        print(f'{len(included)} files, {len(bad)} with errors', file=sys.stderr)
        if not bad:
            break
        included -= bad

excluded = set(files) - included


def dirs_whole(path):
    """True when every .java under path is excluded."""
    return all(os.path.join(d, f) in excluded for d, _, fs in os.walk(path) for f in fs if f.endswith('.java'))


lines, done = [], set()
for f in sorted(excluded):
    if f in done:
        continue
    d = os.path.dirname(f)
    top = None
    while d.startswith(SRC) and d != SRC and dirs_whole(d):
        top, d = d, os.path.dirname(d)
    if top:
        lines.append(os.path.relpath(top, SRC) + '/**')
        done |= {os.path.join(dd, x) for dd, _, fs in os.walk(top) for x in fs}
    else:
        lines.append(os.path.relpath(f, SRC))
        done.add(f)
pom = open(POM).read()
body = ''.join(f'                        <exclude>{x}</exclude>\n' for x in sorted(set(lines)))
pom = re.sub(r'(<!-- EXCLUDES -->\n).*?(\s*<!-- /EXCLUDES -->)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
pom = re.sub(r'<cn.copy.skip>\w+</cn.copy.skip>', '<cn.copy.skip>%s</cn.copy.skip>' % str(CN_COPY not in included).lower(), pom)
open(POM, 'w').write(pom)
print(f'{len(included)} built, {len(excluded)} excluded ({CN_COPY in included and "with" or "without"} the 001_cn LootChestXpMixin)')
