#!/usr/bin/env python3
"""Gradle-like dependency resolver for Android artifacts that Maven can't resolve transitively.

Why: Gradle-published POMs (androidx, Compose KMP, Coil, ...) omit <type>aar</type>, use
exact ranges like [1.7.6], rely on Gradle module metadata constraints to align families, and
expect "highest version wins".  Maven's transitive resolution gets all of that wrong.
This script walks the POMs (+ .module constraints) from the Maven repository, picks the highest
version of every group:artifact (like Gradle), and writes flat, fully-locked POMs:
  build/android-libs/pom.xml       main artifacts (every dependency with exclusions=*)
  build/android-test-libs/pom.xml  test-only artifacts (closure(test roots) - closure(main roots))
Input: build/deps.txt, lines "main|test  group:artifact:version".
"""
import json, os, re, subprocess, sys, urllib.request, xml.etree.ElementTree as ET

REPO = os.environ.get('MAVEN_REPO_URL')  # unset: Maven itself fetches each file into ~/.m2
LOCAL = os.path.expanduser('~/.m2/repository')
HERE = os.path.dirname(os.path.abspath(__file__))
CACHE = os.path.join(HERE, 'target', 'pomcache')
ROOT = os.path.join(HERE, '..')

def path(g, a, v, ext):
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"

def fetch(g, a, v, ext):
    rel = path(g, a, v, ext)
    for base in (LOCAL, CACHE):
        f = os.path.join(base, rel)
        if os.path.isfile(f):
            return open(f, 'rb').read()
    miss = os.path.join(CACHE, rel + '.missing')
    if os.path.exists(miss):
        return None
    try:
        if REPO:
            data = urllib.request.urlopen(f"{REPO}/{rel}", timeout=60).read()
        else:
            subprocess.run(['mvn', '-q', '-B', 'dependency:get', f'-Dartifact={g}:{a}:{v}:{ext}', '-Dtransitive=false'],
                           check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
            return open(os.path.join(LOCAL, rel), 'rb').read()
    except Exception:
        os.makedirs(os.path.dirname(miss), exist_ok=True); open(miss, 'w').close()
        return None
    f = os.path.join(CACHE, rel); os.makedirs(os.path.dirname(f), exist_ok=True)
    open(f, 'wb').write(data)
    return data

def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = p.lower()
            order = {'alpha': 0, 'a': 0, 'beta': 1, 'b': 1, 'm': 2, 'milestone': 2, 'rc': 3, 'cr': 3, 'snapshot': 4}
            m = re.match(r'([a-z]+)(\d*)', q)
            if m and m.group(1) in order:
                out.append((0, order[m.group(1)], int(m.group(2) or 0)))
            else:
                out.append((1, 0, q))
    return out

def vmax(a, b):
    return a if vkey(a) >= vkey(b) else b

def strip_ns(root):
    for e in root.iter():
        if isinstance(e.tag, str) and '}' in e.tag: e.tag = e.tag.split('}', 1)[1]
    return root

POMS = {}
class MissingPom(Exception): pass
def pom(g, a, v):
    k = (g, a, v)
    if k in POMS: return POMS[k]
    data = fetch(g, a, v, 'pom')
    if data is None: raise MissingPom(f'{g}:{a}:{v}')
    r = strip_ns(ET.fromstring(data))
    t = lambda e, n: (e.findtext(n) or '').strip()
    props, mgmt = {}, {}
    par = r.find('parent')
    if par is not None:
        pp = pom(t(par, 'groupId'), t(par, 'artifactId'), t(par, 'version'))
        props.update(pp['props']); mgmt.update(pp['mgmt'])
    pg = t(r, 'groupId') or (t(par, 'groupId') if par is not None else '')
    pv = t(r, 'version') or (t(par, 'version') if par is not None else '')
    props.update({'project.groupId': pg, 'project.version': pv, 'pom.version': pv, 'version': pv,
                  'project.artifactId': a, 'pom.groupId': pg})
    pe = r.find('properties')
    if pe is not None:
        for c in pe: props[c.tag] = (c.text or '').strip()
    def interp(s):
        for _ in range(5):
            s2 = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
            if s2 == s: break
            s = s2
        return s
    for d in r.findall('dependencyManagement/dependencies/dependency'):
        dg, da, dv = interp(t(d, 'groupId')), interp(t(d, 'artifactId')), interp(t(d, 'version'))
        if t(d, 'scope') == 'import':
            mgmt.update(pom(dg, da, dv)['mgmt'])
        else:
            mgmt[(dg, da)] = dv
    deps = []
    for d in r.findall('dependencies/dependency'):
        scope = t(d, 'scope') or 'compile'
        if scope not in ('compile', 'runtime') or t(d, 'optional') == 'true': continue
        dg, da = interp(t(d, 'groupId')), interp(t(d, 'artifactId'))
        dv = interp(t(d, 'version')) or mgmt.get((dg, da), '')
        if not dv: raise SystemExit(f'no version for {dg}:{da} in {g}:{a}:{v}')
        m = re.fullmatch(r'\[([^,\]]+)\]', dv) or re.fullmatch(r'\[([^,\]]+),[^\]]*[\])]', dv)
        if m: dv = m.group(1)
        excl = {(interp(t(x, 'groupId')), interp(t(x, 'artifactId'))) for x in d.findall('exclusions/exclusion')}
        deps.append((dg, da, dv, frozenset(excl)))
    # Gradle module metadata: constraints align families (lifecycle-*, compose-*, ...)
    cons = {}
    md = fetch(g, a, v, 'module')
    if md:
        try:
            for var in json.loads(md).get('variants', []):
                for c in var.get('dependencyConstraints', []):
                    cv = c.get('version', {})
                    cvv = cv.get('strictly') or cv.get('requires') or cv.get('prefers')
                    if cvv:
                        kk = (c['group'], c['module'])
                        cons[kk] = vmax(cons.get(kk, cvv), cvv)
        except Exception as e:
            print('warn: bad module file', g, a, v, e, file=sys.stderr)
    packaging = t(r, 'packaging') or 'jar'
    res = {'props': props, 'mgmt': mgmt, 'deps': deps, 'cons': cons, 'packaging': packaging}
    POMS[k] = res
    return res

def excluded(ex, g, a):
    return any((eg in ('*', g)) and (ea in ('*', a)) for eg, ea in ex)

def resolve(roots, pins):
    """roots: list of (g,a,v). Returns {(g,a): version} using highest-wins + constraints."""
    sel = {}
    for g, a, v in roots: sel[(g, a)] = vmax(sel.get((g, a), v), v)
    for it in range(50):
        want = {}
        excl = {}
        queue = []
        for g, a, v in roots:
            want[(g, a)] = sel[(g, a)]; excl[(g, a)] = frozenset(); queue.append((g, a))
        seen = set()
        cons = {}
        missing = set()
        while queue:
            k = queue.pop(0)
            if k in seen: continue
            seen.add(k)
            try:
                p = pom(k[0], k[1], vmax(sel.get(k, want[k]), want[k]))
            except MissingPom as e:
                missing.add(str(e)); continue
            for kk, cv in p['cons'].items(): cons[kk] = vmax(cons.get(kk, cv), cv)
            for dg, da, dv, dex in p['deps']:
                if excluded(excl[k], dg, da): continue
                dk = (dg, da)
                want[dk] = vmax(want.get(dk, dv), dv)
                nex = excl[k] | dex
                if dk in excl:
                    old = excl[dk]; excl[dk] = old & nex
                    if excl[dk] != old: seen.discard(dk); queue.append(dk)
                else:
                    excl[dk] = nex
                if dk not in seen: queue.append(dk)
        new = {}
        for k, v in want.items():
            pv = pins.get(k) or pins.get((k[0], '*'))
            if pv: v = pv  # pins win, like a BOM / strict constraint

            if k in cons: v = vmax(v, cons[k])
            new[k] = v
        if new == sel:
            if missing: raise SystemExit('POMs not served: ' + ', '.join(sorted(missing)))
            return sel
        sel = new
    raise SystemExit('did not converge')

def artifact_type(g, a, v):
    p = pom(g, a, v)
    pk = p['packaging']
    # KMP root publications: their POM points at the -android / -jvm variant; their own file is a stub.
    if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, dv, _ in p['deps']):
        return 'pom'
    if pk in ('bundle', 'maven-plugin'): return 'jar'
    return pk

def main():
    roots = {'main': [], 'test': []}
    pins = {}
    for line in open(os.path.join(HERE, 'deps.txt')):
        line = line.split('#', 1)[0].strip()
        if not line: continue
        kind, gav = line.split()
        g, a, v = gav.split(':')
        if kind == 'pin': pins[(g, a)] = v
        else: roots[kind].append((g, a, v))
    main_sel = resolve(roots['main'], pins)
    all_sel = resolve(roots['main'] + roots['test'], pins)
    for k, v in main_sel.items():
        if all_sel[k] != v:
            print(f'note: test deps raise {k[0]}:{k[1]} {v} -> {all_sel[k]} (used for main too)', file=sys.stderr)
    test_only = {k: v for k, v in all_sel.items() if k not in main_sel}
    main_sel = {k: all_sel[k] for k in main_sel}  # one version per artifact on both class paths
    write('android-libs', main_sel, 'Main Android/JVM libraries, flattened')
    write('android-test-libs', test_only, 'Test-only libraries, flattened (those not already in android-libs)')
    n_aar = sum(1 for (g, a), v in all_sel.items() if artifact_type(g, a, v) == 'aar')
    print(f'resolved {len(main_sel)} main + {len(test_only)} test-only artifacts ({n_aar} AARs)')

def root_coords():
    r = strip_ns(ET.parse(os.path.join(ROOT, 'pom.xml')).getroot())
    return r.findtext('groupId').strip(), r.findtext('artifactId').strip(), r.findtext('version').strip()

def write(module, sel, title):
    pg, pa, pv = root_coords()
    lines = []
    for (g, a), v in sorted(sel.items()):
        t = artifact_type(g, a, v)
        if t == 'pom': continue
        typ = '' if t == 'jar' else f'<type>{t}</type>'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}'
                     f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    extra = ''
    if module == 'android-test-libs':
        extra = f'    <dependency><groupId>{pg}</groupId><artifactId>android-libs</artifactId><version>${{project.version}}</version></dependency>\n'
    os.makedirs(os.path.join(HERE, module), exist_ok=True)
    open(os.path.join(HERE, module, 'pom.xml'), 'w').write(f'''<?xml version="1.0" encoding="UTF-8"?>
<!-- GENERATED by build/resolve.py from build/deps.txt: do not edit. {title}. -->
<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
  <modelVersion>4.0.0</modelVersion>
  <parent><groupId>{pg}</groupId><artifactId>{pa}</artifactId><version>{pv}</version><relativePath>../../pom.xml</relativePath></parent>
  <artifactId>{module}</artifactId>
  <packaging>jar</packaging>
  <build><plugins>
    <plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId></plugin>
    <plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-antrun-plugin</artifactId></plugin>
  </plugins></build>
  <dependencies>
{extra}''' + '\n'.join(lines) + '''
  </dependencies>
</project>
''')

if __name__ == '__main__':
    main()
