#!/usr/bin/env python3
"""Lists the activities, services and receivers among the compiled classes (javap on $BUILD/classes) that the
manifest does not name yet, as manifest lines. Usage: BUILD=/tmp/x genmanifest.py [--write]
With --write they are added under <!-- part: generated --> (created before </application>)."""
import os, re, subprocess, sys
MAIN = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
build = os.environ.get('BUILD', MAIN + '/target')
classes = os.path.join(build, 'classes')
names = []
for d, _, fs in os.walk(classes):
    for f in fs:
        if f.endswith('.class') and '$' not in f:
            rel = os.path.relpath(os.path.join(d, f), classes)[:-6].replace('/', '.')
            if rel.startswith(('com.calvivik', 'com.valberen', 'com.megvii', 'com.elnovex', 'com.zensatro', 'io.rong', 'com.artifex', 'com.baidu', 'com.kinggrid', 'com.sangfor', 'com.huawei', 'com.xiaomi', 'cn.jpush', 'cn.wps', 'com.iflytek')):
                names.append(rel)
cp = classes + ':' + open(os.environ.get('CPFILE', os.path.join(build, 'cp.txt'))).read().strip()
# superclass chain through javap, in batches
sup = {}
abstract = set()
for i in range(0, len(names), 200):
    out = subprocess.run(['javap', '-cp', cp] + names[i:i + 200], capture_output=True, text=True).stdout
    for m in re.finditer(r'^(?:public |protected |private )?((?:abstract |final |static )*)class ([\w.$]+)(?:<[^{]*?>)?(?: extends ([\w.$]+))?', out, re.M):
        sup[m.group(2)] = m.group(3) or 'java.lang.Object'
        if 'abstract' in m.group(1):
            abstract.add(m.group(2))
def kind(c, depth=0):
    while c and depth < 30:
        if c in ('android.app.Activity',):
            return 'activity'
        if c in ('android.app.Service',):
            return 'service'
        if c in ('android.content.BroadcastReceiver',):
            return 'receiver'
        if c in ('android.content.ContentProvider',):
            return 'provider'
        if c in sup:
            c = sup[c]
        else:
            r = subprocess.run(['javap', '-cp', cp, c], capture_output=True, text=True).stdout
            m = re.search(r'class [\w.$]+(?:<[^{]*?>)? extends ([\w.$]+)', r)
            sup[c] = m.group(1) if m else None
            c = sup[c]
        depth += 1
    return None
man = open(MAIN + '/src/main/AndroidManifest.xml').read()
lines = []
for n in sorted(names):
    if n in abstract:
        continue
    k = kind(n)
    if k and ('"%s"' % n) not in man and ('".%s"' % n[len('com.calvivik.pad.'):]) not in man:
        lines.append('        <%s android:name="%s" />' % (k, n))
print('\n'.join(lines))
if '--write' in sys.argv and lines:
    marker = '        <!-- part: generated (each compiled activity, service and receiver not named above) -->\n'
    if marker not in man:
        man = man.replace('    </application>', marker + '    </application>')
    man = man.replace(marker, marker + '\n'.join(lines) + '\n')
    open(MAIN + '/src/main/AndroidManifest.xml', 'w').write(man)
