#!/usr/bin/env python3
"""Generates the plainest resources for every R.<type>.<name> that first-commit code (app packages) reads
and that no hand-written resource defines. Layouts get just the views the inflating file looks up, typed
by the casts. Re-runnable: only files listed in tools/gen-list.txt (its own output, with each file's hash) are
rewritten; a listed file edited by hand since is kept and no longer generated.
Usage: genres.py [--only-compiling LEFTOUT_FILE]   (restricts the scan to files not in the left-out list)"""
import os, re, sys, zlib, struct, hashlib, colorsys, tempfile

TOOLS = os.path.dirname(os.path.abspath(__file__))
MAIN = os.path.dirname(TOOLS)
SRC = MAIN + '/src/main/java'
RES = MAIN + '/src/main/res'
GENLIST = os.path.join(TOOLS, 'gen-list.txt')
PKGS = ('com/calvivik', 'com/valberen', 'com/megvii')

args = sys.argv[1:]
skip = set()
if '--only-compiling' in args:
    skip = set(open(args[args.index('--only-compiling') + 1]).read().split())

import fcntl
_lock = open(os.path.join(tempfile.gettempdir(), 'genres.lock'), 'w')
fcntl.flock(_lock, fcntl.LOCK_EX)   # one run at a time, whoever calls it
# gen-list: "path sha1" of each file this script wrote; a listed file whose content changed since is
# hand-written now and is kept
def sha(path):
    return hashlib.sha1(open(path, 'rb').read()).hexdigest()
gen_prev = set()
if os.path.exists(GENLIST):
    for line in open(GENLIST).read().splitlines():
        parts = line.split()
        if parts:
            parts[0] = os.path.join(MAIN, parts[0])
        if not parts or not os.path.exists(parts[0]):
            continue
        if len(parts) == 1 or sha(parts[0]) == parts[1]:
            gen_prev.add(parts[0])
# the generated strings file is always written again, keeping the texts written into it by hand
STRINGS = RES + '/values/gen_strings.xml'
kept = {}
if os.path.exists(STRINGS):
    kept = dict(re.findall(r'<string name="([^"]+)">(.*)</string>', open(STRINGS, encoding='utf-8').read()))
    gen_prev.add(STRINGS)
for p in gen_prev:
    os.remove(p)
generated = []

# ---------- scan java ----------
files = {}
for d, _, fs in os.walk(SRC):
    for f in fs:
        if f.endswith('.java'):
            rel = os.path.relpath(os.path.join(d, f), SRC)
            if rel.startswith(PKGS) and rel not in skip:
                files[rel] = open(os.path.join(d, f), encoding='utf-8').read()

RREF = re.compile(r'(?<![\w.])(?:(?:com\.calvivik\.pad|io\.rong\.imkit)\.)?R\.(anim|array|attr|color|dimen|drawable|id|layout|plurals|string|style|styleable|raw|xml|integer|bool|menu)\.([A-Za-z0-9_]+)')
used = {}
for rel, s in files.items():
    for m in RREF.finditer(s):
        used.setdefault(m.group(1), {}).setdefault(m.group(2), set()).add(rel)

# ---------- existing hand-written resources ----------
defined = {}
def define(t, n):
    defined.setdefault(t, set()).add(n)
for d, _, fs in os.walk(RES):
    for f in fs:
        p = os.path.join(d, f)
        if p in gen_prev:
            continue
        folder = os.path.basename(d).split('-')[0]
        name = os.path.splitext(f)[0].split('.')[0]
        if folder in ('layout', 'drawable', 'anim', 'raw', 'xml', 'menu', 'color') and folder != 'values':
            define(folder, name)
        if f.endswith('.xml'):
            txt = open(p, encoding='utf-8').read()
            for m in re.finditer(r'@\+id/([A-Za-z0-9_]+)', txt):
                define('id', m.group(1))
            if folder == 'values':
                for m in re.finditer(r'<(string|color|dimen|style|plurals|integer|bool|declare-styleable|attr|drawable)\s+name="([^"]+)"', txt):
                    t = {'string-array': 'array', 'declare-styleable': 'styleable'}.get(m.group(1), m.group(1))
                    define(t, m.group(2).replace('.', '_'))
                for m in re.finditer(r'<(string-array|integer-array|array)\s+name="([^"]+)"', txt):
                    define('array', m.group(2))
                for m in re.finditer(r'<item\s+(?:type="(\w+)"\s+name="([^"]+)"|name="([^"]+)"\s+type="(\w+)")', txt):
                    define(m.group(1) or m.group(4), m.group(2) or m.group(3))

def need(t):
    return sorted(n for n in used.get(t, {}) if n not in defined.get(t, set()))

def words(n):
    n = re.sub(r'([a-z])([A-Z])', r'\1 \2', n).replace('_', ' ').strip()
    return (n[:1].upper() + n[1:]) if n else 'Text'

def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace("'", "\\'").replace('"', '\\"')

def write(path, text):
    if os.path.exists(path):
        return   # written by hand (the generator's own files were removed above): kept
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)
    generated.append(path)

HDR = '<?xml version="1.0" encoding="utf-8"?>\n'

# ---------- strings (with format arguments where callers pass them) ----------
def arg_count(s, start):
    # s[start] is just after 'R.string.name'; count extra args at depth 0 until the closing paren
    depth, n, i = 0, 0, start
    while i < len(s):
        c = s[i]
        if c in '([{':
            depth += 1
        elif c in ')]}':
            if depth == 0:
                return n
            depth -= 1
        elif c == ',' and depth == 0:
            n += 1
        elif c == ';':
            return n
        i += 1
    return n

def fmt_args(name, kind):
    best = 0
    pat = re.compile(r'(?:getString|getQuantityString|format)\s*\(\s*(?:[\w.]+\s*\.)?R\.' + kind + r'\.' + name + r'\b')
    pat2 = re.compile(r'String\.format\s*\(\s*[\w.()]*get(?:String|Resources\(\)\.getString)\s*\(\s*R\.' + kind + r'\.' + name + r'\s*\)')
    for s in files.values():
        for m in pat.finditer(s):
            best = max(best, arg_count(s, m.end()) - (1 if kind == 'plurals' else 0))
        for m in pat2.finditer(s):
            best = max(best, arg_count(s, m.end()))
    return best

out = [HDR, '<resources>\n']
for n in need('string'):
    k = fmt_args(n, 'string')
    val = kept.get(n, esc(words(n)) + ''.join(' %%%d$s' % (i + 1) for i in range(k)))
    out.append('    <string name="%s">%s</string>\n' % (n, val))
out.append('</resources>\n')
write(STRINGS, ''.join(out))

out = [HDR, '<resources>\n']
for n in need('plurals'):
    k = max(1, fmt_args(n, 'plurals'))
    v = esc(words(n)) + ''.join(' %%%d$s' % (i + 1) for i in range(k))
    out.append('    <plurals name="%s">\n        <item quantity="one">%s</item>\n        <item quantity="other">%s</item>\n    </plurals>\n' % (n, v, v))
for n in need('array'):
    out.append('    <string-array name="%s">\n        <item>%s</item>\n    </string-array>\n' % (n, esc(words(n))))
out.append('</resources>\n')
write(RES + '/values/gen_values.xml', ''.join(out))

# ---------- colours, dimens ----------
def hue_of(n):
    return int(hashlib.md5(n.encode()).hexdigest()[:4], 16) / 65535.0

def color_for(n):
    l = n.lower()
    if l == 'line_gre':
        # thin lines, but also the receiver's "Confirm" on a ding's bubble (ding_work_left_bg, #E7F0F2): 5:1 there
        return '#666666'
    table = [('transparent', '#00000000'), ('white', '#FFFFFF'), ('black', '#000000'), ('red', '#D32F2F'),
             ('blue', '#1E6FD9'), ('green', '#2E7D32'), ('gray', '#888888'), ('grey', '#888888'),
             ('orange', '#EF6C00'), ('yellow', '#F9A825'), ('text', '#333333'), ('bg', '#F2F2F2'),
             ('background', '#F2F2F2'), ('line', '#DDDDDD'), ('divider', '#DDDDDD')]
    for k, v in table:
        if k in l:
            return v
    r, g, b = colorsys.hls_to_rgb(hue_of(n), 0.45, 0.55)
    return '#%02X%02X%02X' % (int(r * 255), int(g * 255), int(b * 255))

out = [HDR, '<resources>\n']
for n in need('color'):
    out.append('    <color name="%s">%s</color>\n' % (n, color_for(n)))
out.append('</resources>\n')
write(RES + '/values/gen_colors.xml', ''.join(out))

out = [HDR, '<resources>\n']
for n in need('dimen'):
    m = re.search(r'(\d+)', n)
    num = int(m.group(1)) if m else 16
    if num > 400:
        num = 16
    unit = 'sp' if re.search(r'text|font|size', n, re.I) else 'dp'
    if unit == 'sp' and not m:
        num = 14
    out.append('    <dimen name="%s">%d%s</dimen>\n' % (n, num, unit))
out.append('</resources>\n')
write(RES + '/values/gen_dimens.xml', ''.join(out))

# ---------- drawables: one small solid PNG each ----------
def png(path, w, h, rgba):
    raw = b''.join(b'\x00' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        c = struct.pack('>I', len(d)) + t + d
        return c + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)
    generated.append(path)

anim_drawables = set()
for rel, s in files.items():
    if 'AnimationDrawable' in s:
        for m in re.finditer(r'R\.drawable\.([A-Za-z0-9_]+)', s):
            pass
# on/off pairs: an off name (ending _unselect(ed), _uncheck(ed), _undo or _off) and its on name (the same
# base ending _select(ed), _check(ed), _do, _on, or the bare base) take the hue of their base name, the off
# state light (luminance 0.65), the on state darker (0.25) yet light enough for the dark text some rows
# draw over their box. Other press/select/check/focus names are dark, backgrounds pale, the rest mid-tone.
OFF = {'unselected': 'selected', 'unselect': 'select', 'unchecked': 'checked', 'uncheck': 'check', 'undo': 'do', 'off': 'on'}
drawables = set(used.get('drawable', {})) | defined.get('drawable', set())
state = {}
for n in drawables:
    m = re.match(r'(.+)_(%s)$' % '|'.join(OFF), n)
    on = [o for o in (m.group(1) + '_' + OFF[m.group(2)], m.group(1)) if o in drawables] if m else []
    if on:
        state[n], state[on[0]] = (m.group(1), 0.65), (m.group(1), 0.25)

# images that the code writes text on take the tone that text needs: name -> (hue name, relative luminance)
ON_TEXT = {
    # pop-up menu rows: pale rows for #505050 text, the picked row (L 0.18) for white or black text; one hue
    'pop_connner': ('pop_connner', 0.9), 'pop_connner_top': ('pop_connner', 0.9),
    'pop_connner_bottom': ('pop_connner', 0.9), 'pop_connner_none': ('pop_connner', 0.9),
    'pop_connner_select': ('pop_connner', 0.18), 'pop_connner_top_select': ('pop_connner', 0.18),
    'pop_connner_bottom_select': ('pop_connner', 0.18), 'pop_connner_none_select': ('pop_connner', 0.18),
    # notice bubbles (NoticeMessageItemProvider) carry white text: dark enough for it (about 6:1), sent rust, received blue
    'chat_to_bg_normal_right': ('chat_to_bg_normal_right', 0.12), 'chat_to_bg_normal_left': ('chat_to_bg_normal_left', 0.12),
    # plain chat bubbles under the theme's grey text (#757780, 4.46:1 on white): pale, sent cream, received blue
    'rc_ic_bubble_right': ('msg_sent', 0.88), 'rc_ic_bubble_no_right': ('msg_sent', 0.88),
    'rc_ic_bubble_left': ('msg_received', 0.88), 'rc_ic_bubble_no_left': ('msg_received', 0.88)}

def tone(h, y):
    # the colour of hue h whose relative luminance (as WCAG counts it) is y
    lin = lambda c: c / 12.92 if c <= 0.04045 else ((c + 0.055) / 1.055) ** 2.4
    l = 0.0
    while sum(k * lin(c) for k, c in zip((0.2126, 0.7152, 0.0722), colorsys.hls_to_rgb(h, l, 0.6))) < y:
        l += 0.01
    return colorsys.hls_to_rgb(h, l, 0.6)

for n in need('drawable'):
    l = n.lower()
    if n in ON_TEXT:
        r, g, b = tone(hue_of(ON_TEXT[n][0]), ON_TEXT[n][1])
    elif n in state:
        r, g, b = tone(hue_of(state[n][0]), state[n][1])
    elif re.search(r'(^|_)(bg|background|back)(_|$)|bg$', l):
        r, g, b = colorsys.hls_to_rgb(hue_of(n), 0.93, 0.3)
    elif re.search(r'press|select|check|_on$|focus|click|_h$|down', l):
        r, g, b = colorsys.hls_to_rgb(hue_of(re.sub(r'_?(pressed|press|selected|select|checked|check|on|focus|click|h|down)$', '', l)), 0.32, 0.6)
    else:
        r, g, b = colorsys.hls_to_rgb(hue_of(n), 0.55, 0.55)
    png(RES + '/drawable/%s.png' % n, 24, 24, (int(r * 255), int(g * 255), int(b * 255), 255))

# ---------- anims ----------
def anim_xml(n):
    l = n.lower()
    if 'rotate' in l or 'loading' in l or 'progress' in l:
        body = '<rotate android:fromDegrees="0" android:toDegrees="360" android:pivotX="50%" android:pivotY="50%" android:duration="800" android:repeatCount="infinite" />'
    elif re.search(r'(in|enter|show|open).*(right)|right.*in|from_right', l):
        body = '<translate android:fromXDelta="100%p" android:toXDelta="0" android:duration="300" />'
    elif re.search(r'(out|exit|hide|close).*(right)|right.*out|to_right', l):
        body = '<translate android:fromXDelta="0" android:toXDelta="100%p" android:duration="300" />'
    elif re.search(r'(in|enter|show|open).*(left)|left.*in|from_left', l):
        body = '<translate android:fromXDelta="-100%p" android:toXDelta="0" android:duration="300" />'
    elif re.search(r'(out|exit|hide|close).*(left)|left.*out|to_left', l):
        body = '<translate android:fromXDelta="0" android:toXDelta="-100%p" android:duration="300" />'
    elif re.search(r'(in|enter|show|open|up).*(bottom)|bottom.*in|from_bottom|push_up_in|slide_up', l):
        body = '<translate android:fromYDelta="100%p" android:toYDelta="0" android:duration="300" />'
    elif re.search(r'(out|exit|hide|close|down).*(bottom)|bottom.*out|to_bottom|push_down_out|slide_down', l):
        body = '<translate android:fromYDelta="0" android:toYDelta="100%p" android:duration="300" />'
    elif re.search(r'out|exit|hide|close|dismiss', l):
        body = '<alpha android:fromAlpha="1.0" android:toAlpha="0.0" android:duration="300" />'
    else:
        body = '<alpha android:fromAlpha="0.0" android:toAlpha="1.0" android:duration="300" />'
    return HDR + '<set xmlns:android="http://schemas.android.com/apk/res/android">\n    ' + body + '\n</set>\n'

for n in need('anim'):
    write(RES + '/anim/%s.xml' % n, anim_xml(n))

# ---------- styles ----------
out = [HDR, '<resources>\n']
for n in need('style'):
    name = n.replace('_', '.') if n.startswith('Theme_') else n
    l = n.lower()
    if 'anim' in l:
        out.append('    <style name="%s">\n        <item name="android:windowEnterAnimation">@android:anim/fade_in</item>\n        <item name="android:windowExitAnimation">@android:anim/fade_out</item>\n    </style>\n' % name)
    elif n.startswith('Theme_'):
        out.append('    <style name="%s" parent="@android:style/Theme.DeviceDefault.Light.NoActionBar" />\n' % name)
    else:
        out.append('    <style name="%s" parent="@android:style/Theme.Dialog">\n        <item name="android:windowNoTitle">true</item>\n    </style>\n' % name)
out.append('</resources>\n')
write(RES + '/values/gen_styles.xml', ''.join(out))

# ---------- layouts ----------
ANDROID_SIMPLE = {'View', 'TextView', 'EditText', 'Button', 'ImageView', 'ImageButton', 'ListView', 'GridView',
    'LinearLayout', 'RelativeLayout', 'FrameLayout', 'ScrollView', 'HorizontalScrollView', 'CheckBox', 'RadioButton',
    'RadioGroup', 'ProgressBar', 'SeekBar', 'Spinner', 'ToggleButton', 'WebView', 'TableLayout', 'TableRow',
    'ExpandableListView', 'AutoCompleteTextView', 'CheckedTextView', 'Switch', 'RatingBar', 'ViewFlipper',
    'ViewSwitcher', 'ImageSwitcher', 'TextSwitcher', 'Gallery', 'SurfaceView', 'VideoView', 'Chronometer',
    'DatePicker', 'TimePicker', 'NumberPicker', 'MultiAutoCompleteTextView', 'ViewStub', 'AbsoluteLayout',
    'TabHost', 'TabWidget', 'SlidingDrawer', 'ZoomControls', 'CalendarView', 'GridLayout', 'TextureView',
    'QuickContactBadge', 'ViewAnimator', 'TwoLineListItem', 'DigitalClock', 'AnalogClock', 'Toolbar'}
ABSTRACT = {'ViewGroup': 'LinearLayout', 'AbsListView': 'ListView', 'AdapterView': 'ListView',
    'CompoundButton': 'CheckBox', 'AbsSeekBar': 'SeekBar', 'FrameLayout': 'FrameLayout', 'AbsSpinner': 'Spinner'}
SUPPORT = {'ViewPager': 'android.support.v4.view.ViewPager', 'DrawerLayout': 'android.support.v4.widget.DrawerLayout',
    'SwipeRefreshLayout': 'android.support.v4.widget.SwipeRefreshLayout', 'NestedScrollView': 'android.support.v4.widget.NestedScrollView',
    'FragmentTabHost': 'android.support.v4.app.FragmentTabHost', 'PagerTabStrip': 'android.support.v4.view.PagerTabStrip',
    'PagerTitleStrip': 'android.support.v4.view.PagerTitleStrip', 'SlidingPaneLayout': 'android.support.v4.widget.SlidingPaneLayout'}
BIG = re.compile(r'ListView|GridView|WebView|ViewPager|ScrollView|Layout$|Pager|Frame|Container|Canvas|View$')
java_classes = {}
for rel in files:
    java_classes.setdefault(os.path.basename(rel)[:-5], []).append(rel[:-5].replace('/', '.'))
all_classes = {}
for d, _, fs in os.walk(SRC):
    for f in fs:
        if f.endswith('.java'):
            all_classes.setdefault(f[:-5], []).append(os.path.relpath(os.path.join(d, f), SRC)[:-5].replace('/', '.'))
for root in (MAIN + '/stubs',):
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith('.java'):
                all_classes.setdefault(f[:-5], []).append(os.path.relpath(os.path.join(d, f), root)[:-5].replace('/', '.'))

def resolve(simple, src, rel):
    simple = simple.split('<')[0]
    if '.' in simple:
        return simple
    if simple in ABSTRACT:
        return ABSTRACT[simple]
    if simple in SUPPORT:
        return SUPPORT[simple]
    m = re.search(r'^import\s+([\w.]+\.' + re.escape(simple) + r')\s*;', src, re.M)
    if m:
        fq = m.group(1)
        if fq.startswith('android.widget.') or fq.startswith('android.view.') or fq.startswith('android.webkit.'):
            return simple if simple in ANDROID_SIMPLE else fq
        if fq.startswith('android.'):
            return fq
        return fq
    if simple in ANDROID_SIMPLE:
        return simple
    pkg = os.path.dirname(rel).replace('/', '.')
    if simple in all_classes:
        for c in all_classes[simple]:
            if c.rsplit('.', 1)[0] == pkg:
                return c
    return 'View'

ID_CAST = re.compile(r'\(\s*([A-Z][\w.]*(?:<[^>]*>)?)\s*\)\s*(?:[\w.]+\s*\.\s*)?findViewById\s*\(\s*(?:[\w.]*R\.)?id\.([A-Za-z0-9_]+)')
ID_DECL = re.compile(r'\b([A-Z][\w.]*)\s+\w+\s*=\s*(?:[\w.]+\s*\.\s*)?findViewById\s*\(\s*(?:[\w.]*R\.)?id\.([A-Za-z0-9_]+)')
ID_ANY = re.compile(r'findViewById\s*\(\s*(?:[\w.]*R\.)?id\.([A-Za-z0-9_]+)')
LAYOUT_REF = re.compile(r'R\.layout\.([A-Za-z0-9_]+)')
INFLATED = re.compile(r'\b(\w+)\s*=\s*(?:\([\w.]+\)\s*)?[\w.()\s]*?inflate\s*\(\s*(?:[\w.]+\s*,\s*)?(?:[\w.]*R\.)?layout\.([A-Za-z0-9_]+)')
CONTENT = re.compile(r'setContentView\s*\(\s*(?:[\w.]*R\.)?layout\.([A-Za-z0-9_]+)')
HELPER = re.compile(r'View\s+findViewById\s*\(\s*int\s+\w+\s*\)\s*\{\s*return\s+(\w+)\s*\.\s*findViewById')
RECEIVER = re.compile(r'(\w+)\s*\.\s*$')

pom = open(os.path.join(MAIN, 'pom.xml'), encoding='utf-8').read()
left_out = set(re.findall(r'<exclude>([^<]+)</exclude>', pom[pom.find('LEFT-OUT-BEGIN'):pom.find('LEFT-OUT-END')]))

LEGACY_KEEP = ('WorkCenterPadActivity', 'HrMainActivity', 'BaiduLivenessActivity', 'BaiduFaceDetectActivity',
    'MapSignFeedBackActivity', 'MapAdvancedActivity', 'MapMarkDetailActivity', 'PaneErenEbenActivity',
    'SetImageFilterActivity', 'SaveReceiver', 'Manifest')
def low_priority(rel):
    # the other versions' files (legacy pad shell and the pad.* twins): their casts give way to the running program's
    parts = rel.split('/')
    if rel.startswith('com/calvivik/pad/') and len(parts) == 4:
        return parts[-1][:-5] not in LEGACY_KEEP
    if rel.startswith(('com/calvivik/pad/widget/', 'com/calvivik/pad/adapter/', 'com/calvivik/pad/calendarcard/')):
        return True
    return rel in ('com/calvivik/pad/workflow/FlowFragment.java', 'com/calvivik/pad/workflow/FlowWebFragment.java',
                   'com/calvivik/view/FlowActivity.java', 'com/calvivik/view/CalActivity.java')
ROOT_CAST = re.compile(r'\(\s*([A-Z][\w.]*)\s*\)\s*(?:[\w.]+\s*\.\s*)?inflate\s*\(\s*(?:[\w.]+\s*,\s*)?(?:[\w.]*R\.)?layout\.([A-Za-z0-9_]+)')
layout_root = {}
layout_views = {}   # layout -> {id: tag}
# a TextView whose text the code sets shows no placeholder: the code sets it through the variable the lookup
# is stored in (or on the lookup itself), or hands that variable to a method that sets its TextView parameter's text
SETS_TEXT = r'\s*(?:\[[^\]]*\]\s*)?\.\s*setText\s*\('
ASSIGNED = re.compile(r'(\w+)\s*(?:\[[^\]]*\]\s*)?=\s*(?:\(\s*[\w.<>]+\s*\)\s*)?(?:[\w.()]+\s*\.\s*)?$')
METHOD = re.compile(r'\b(\w+)\s*\(([^()]*)\)\s*(?:throws\s+[\w.,\s]+)?\{')
def call_args(s, i):
    # s[i] is just after a call's '(': its arguments at depth 0
    depth, args, cur = 0, [], ''
    while i < len(s):
        c = s[i]
        if c in '([{':
            depth += 1
        elif c in ')]}':
            if depth == 0:
                return args + [cur.strip()]
            depth -= 1
        elif c == ',' and depth == 0:
            args.append(cur.strip())
            cur = ''
            i += 1
            continue
        cur += c
        i += 1
    return args
text_setters = {}   # method -> indexes of its TextView parameters whose text it sets
for s in files.values():
    for m in METHOD.finditer(s):
        params = [re.match(r'(?:final\s+)?TextView\s+(\w+)$', p.strip()) for p in m.group(2).split(',')]
        if any(params):
            body = ','.join(call_args(s, m.end()))
            for k, pm in enumerate(params):
                if pm and re.search(r'(?<![\w.])' + pm.group(1) + SETS_TEXT, body):
                    text_setters.setdefault(m.group(1), set()).add(k)
SETTER_CALL = re.compile(r'(?<![\w])(' + '|'.join(sorted(text_setters)) + r')\s*\(') if text_setters else None
text_set = set()    # (layout, id)
for rel, s in sorted(files.items(), key=lambda kv: low_priority(kv[0])):
    for m in ROOT_CAST.finditer(s):
        t = resolve(m.group(1), s, rel)
        if t not in ('View', 'LinearLayout') and m.group(2) not in layout_root:
            layout_root[m.group(2)] = t
    lrefs = [(m.start(), m.group(1)) for m in LAYOUT_REF.finditer(s)]
    if not lrefs:
        continue
    types = {}
    for m in ID_CAST.finditer(s):
        types.setdefault(m.group(2), resolve(m.group(1), s, rel))
    for m in ID_DECL.finditer(s):
        if m.group(1) not in ('View', 'final', 'return'):
            types.setdefault(m.group(2), resolve(m.group(1), s, rel))
    # a lookup goes to the layout its receiver was inflated from; one without a receiver to the screen's
    # own layout (setContentView, or the root a findViewById(int) helper searches) unless the build leaves the
    # file out; else the last named before
    binds = [(m.start(), m.group(1), m.group(2)) for m in INFLATED.finditer(s)]
    def bound(var, at):
        # the layout var holds at a point of the file: its last inflate before
        prior = [b for b in binds if b[1] == var and b[0] < at]
        return prior[-1][2] if prior else None
    m = CONTENT.search(s)
    own = m.group(1) if m and rel not in left_out else None
    m = HELPER.search(s)
    helper = [b[2] for b in binds if m and b[1] == m.group(1)]
    if helper and rel not in left_out:
        own = helper[0]
    handed = set()
    for c in (SETTER_CALL.finditer(s) if SETTER_CALL else ()):
        args = call_args(s, c.end())
        for k in text_setters[c.group(1)]:
            if k < len(args):
                handed.add(re.sub(r'\s*\[[^\]]*\]$', '', args[k]).rsplit('.', 1)[-1])
    for m in ID_ANY.finditer(s):
        idn = m.group(1)
        before = [l for pos, l in lrefs if pos < m.start()]
        lay = before[-1] if before else lrefs[0][1]
        recv = RECEIVER.search(s[max(0, m.start() - 120):m.start()])
        inflated = recv and bound(recv.group(1), m.start())
        if inflated:
            lay = inflated
        elif not recv and own:
            lay = own
        layout_views.setdefault(lay, {})
        if idn not in layout_views[lay] or layout_views[lay][idn] == 'View':
            layout_views[lay][idn] = types.get(idn, 'View')
        var = ASSIGNED.search(s[max(0, m.start() - 160):m.start()])
        if re.match(r'\s*\)\s*\)' + SETS_TEXT, s[m.end():]) or var and (var.group(1) in handed or
                re.search(r'(?<![\w])' + var.group(1) + SETS_TEXT, s)):
            text_set.add((lay, idn))
    for pos, l in lrefs:
        layout_views.setdefault(l, {})

def view_xml(idn, tag, lay):
    simple = tag.rsplit('.', 1)[-1]
    extra = []
    if simple.endswith('Drawable'):
        # the code casts the view's background (an animation) rather than the view
        tag, simple = 'View', 'View'
        extra.append('android:background="@drawable/loading_anim"')
    attrs = ['android:id="@+id/%s"' % idn, 'android:layout_width="match_parent"'] + extra
    if BIG.search(simple) and simple not in ('TextView', 'ImageView', 'View'):
        attrs.append('android:layout_height="0dp"')
        attrs.append('android:layout_weight="1"')
    elif tag == 'View':
        # a bare View with wrap_content would take the whole height from the views after it: a line
        # is a thin rule, a padding a blank strip, any other untyped view a row showing its name
        if re.search(r'line', idn, re.I):
            attrs += ['android:layout_height="1dp"', 'android:background="#DDDDDD"']
        elif re.search(r'padding', idn, re.I):
            attrs.append('android:layout_height="16dp"')
        else:
            tag, simple = 'TextView', 'TextView'
            attrs += ['android:layout_height="wrap_content"', 'android:minHeight="48dp"']
    else:
        attrs.append('android:layout_height="wrap_content"')
    if (lay, idn) not in text_set and (simple in ('TextView', 'Button', 'CheckBox', 'RadioButton', 'ToggleButton', 'CheckedTextView') or simple.endswith('TextView') or simple.endswith('Button') and simple != 'ImageButton'):
        attrs.append('android:text="%s"' % esc(words(idn)).replace('\\', ''))
    if simple.endswith('GridView'):
        attrs.append('android:numColumns="%d"' % (4 if re.search('app|menu', idn) else 3))
    if simple == 'ImageView' or simple == 'ImageButton':
        attrs.append('android:contentDescription="%s"' % esc(words(idn)).replace('\\', ''))
    return '    <%s\n        %s />\n' % (tag, '\n        '.join(attrs))

LEAF_ROOT = re.compile(r'(ListView|GridView|AdapterView|TextView|ImageView|Button|WebView|EditText|ProgressBar|Spinner)$')
for n in need('layout'):
    views = layout_views.get(n, {})
    root = layout_root.get(n, 'LinearLayout')
    if LEAF_ROOT.search(root):
        views = {}
    body = ''.join(view_xml(i, t, n) for i, t in sorted(views.items()))
    extra = '\n    android:orientation="vertical"' if not LEAF_ROOT.search(root) else ''
    if re.search(r'GridView$', root):
        extra += '\n    android:numColumns="%d"' % (4 if re.search('app|menu', n) else 3)
    write(RES + '/layout/%s.xml' % n, HDR + '<%s xmlns:android="http://schemas.android.com/apk/res/android"\n'
          '    android:layout_width="match_parent"\n    android:layout_height="match_parent"%s>\n' % (root, extra) + body + '</%s>\n' % root)
    for i in views:
        define('id', i)

# ---------- ids not defined by any layout ----------
out = [HDR, '<resources>\n']
for n in need('id'):
    out.append('    <item type="id" name="%s" />\n' % n)
out.append('</resources>\n')
write(RES + '/values/gen_ids.xml', ''.join(out))

open(GENLIST, 'w').write(''.join('%s %s\n' % (os.path.relpath(g, MAIN), sha(g)) for g in generated))
left = {t: need(t) for t in ('attr', 'styleable', 'raw', 'xml', 'integer', 'bool', 'menu')}
for t, ns in left.items():
    if ns:
        print('not generated (%s): %s' % (t, ' '.join(ns)))
print('generated %d files' % len(generated))
