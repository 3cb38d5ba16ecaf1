#!/usr/bin/env python3
"""Finds the set of first-commit files that compile together (fixpoint: drop each file javac reports an
error in, until none; tools/forced-leftout.txt names copies left out although they compile) and prints it.
  --write-pom            writes it into pom.xml's left-out list
  --pom-out FILE         writes a private copy of the pom (absolute paths, build in $BUILD, broken new files
                         left out too), --tests A,B limits its test sources to those (relative to src/test/java)
Needs a prior `mvn generate-sources` (R.java, AAR classes) in $BUILD (default target); the class path is
taken from $CPFILE (default $BUILD/cp.txt, made with mvn dependency:build-classpath when missing)."""
import os, re, subprocess, sys, tempfile, shutil
tools = os.path.dirname(os.path.abspath(__file__))
main = os.environ.get('MAIN', os.path.dirname(tools))
os.chdir(main)
build = os.environ.get('BUILD', 'target')
cpfile = os.environ.get('CPFILE', os.path.join(build, 'cp.txt'))
if not os.path.exists(cpfile):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + os.path.abspath(cpfile)], check=True)
cp = open(cpfile).read().strip()
cp = os.path.join(build, 'classes') + ':' + cp
args = sys.argv[1:]
write_pom = '--write-pom' in args
pom_out = args[args.index('--pom-out') + 1] if '--pom-out' in args else None
out = tempfile.mkdtemp(prefix='lo-')
srcs = []
for root in ['src/main/java', 'stubs', os.path.join(build, 'generated-sources/aapt')]:
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith('.java'):
                srcs.append(os.path.join(d, f))
root_commit = subprocess.run(['git', 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()[-1]
first = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', root_commit, 'src/main/java'], capture_output=True, text=True).stdout.split())
excluded = set('src/main/java/' + l.strip() for l in open(os.path.join(tools, 'forced-leftout.txt')) if l.strip()) if os.path.exists(os.path.join(tools, 'forced-leftout.txt')) else set()
pat = re.compile(r'^(\S+\.java):\d+: error:')
it = 0
while True:
    it += 1
    use = [s for s in srcs if s not in excluded]
    with open(out + '/args', 'w') as f:
        f.write('\n'.join(use))
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-encoding', 'UTF-8',
                        '--release', '17', '-implicit:none', '-sourcepath', '', '-cp', cp, '-d', out + '/c', '@' + out + '/args'],
                       capture_output=True, text=True)
    bad = set()
    for line in (r.stdout + r.stderr).splitlines():
        m = pat.match(line)
        if m:
            bad.add(os.path.normpath(m.group(1)))
    nonfirst = [b for b in bad if b not in first]
    if nonfirst:
        sys.stderr.write('errors outside first-commit files (fix these):\n')
        for line in (r.stdout + r.stderr).splitlines():
            m = pat.match(line)
            if m and os.path.normpath(m.group(1)) in nonfirst:
                sys.stderr.write(line + '\n')
        bad -= set(nonfirst)
        excluded |= set(nonfirst)
    sys.stderr.write('pass %d: %d files with errors, %d left out\n' % (it, len(bad), len(excluded | bad)))
    if not bad and not nonfirst:
        if r.returncode != 0:
            sys.stderr.write((r.stdout + r.stderr)[-3000:])
        break
    excluded |= bad
shutil.rmtree(out, ignore_errors=True)
lo = sorted(p[len('src/main/java/'):] for p in excluded if p in first)
print('\n'.join(lo))
sys.stderr.write('compiled %d of %d first-commit files\n' % (len(first) - len(lo), len(first)))
if write_pom or pom_out:
    pom = open('pom.xml').read()
    start = pom.index('<!-- LEFT-OUT-BEGIN')
    end = pom.index('<!-- LEFT-OUT-END -->')
    if pom_out:
        lo = sorted(set(lo) | set(p[len('src/main/java/'):] for p in excluded if p.startswith('src/main/java/') and p not in first)
                    | set(p[len('stubs/'):] for p in excluded if p.startswith('stubs/')))
    body = '<!-- LEFT-OUT-BEGIN: first-commit files that do not compile yet (README: "Left out") -->\n' + \
        ''.join('            <exclude>%s</exclude>\n' % p for p in lo) + '            '
    pom = pom[:start] + body + pom[end:]
    if pom_out:
        # a private copy: the project's paths made absolute, the build in $BUILD
        pom = pom.replace('${project.basedir}', main).replace('<build.dir>' + main + '/target</build.dir>', '<build.dir>' + os.path.abspath(build) + '</build.dir>')
        if '--tests' in args:
            inc = [t.strip() for t in args[args.index('--tests') + 1].split(',') if t.strip()] + ['com/calvivik/pad/TestEnv.java']
            pom = pom.replace('''          <excludes>
            <!-- LEFT-OUT-BEGIN''', '          <testIncludes>\n' + ''.join('            <testInclude>%s</testInclude>\n' % t for t in inc) +
                '          </testIncludes>\n          <excludes>\n            <!-- LEFT-OUT-BEGIN')
        open(pom_out, 'w').write(pom)
    else:
        open('pom.xml', 'w').write(pom)
