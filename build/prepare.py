#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from pom.xml.

1. target/build-src: links to src/main/java and stubs/java, less the files named in build/out-of-build.txt.
2. The AARs that maven-dependency-plugin copied to target/aars: classes.jar (and libs/*.jar) unpacked into
   target/classes, res/ copied with the rewrites Debian's aapt (v1) needs.
3. aapt links the app's res, the stand-ins' res and the libraries' res against android-all 14 (aapt cannot read
   android-all 15): the app's R, target/resources.ap_ for Robolectric, and one R class per library package
   with the final values.
4. target/test-classes/com/android/tools/test_config.properties, which Robolectric reads.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(ROOT, 'target')
APP_PACKAGE = 'com.teltario.soundrecorder'
ANDROID_JAR = os.path.join(T, 'link', 'android-all-14.jar')
# aapt: the first -S folder wins; the more basic libraries go last.
LAST = ['appcompat-resources', 'appcompat', 'recyclerview', 'fragment', 'activity', 'coordinatorlayout',
        'drawerlayout', 'customview', 'transition', 'cardview', 'vectordrawable', 'emoji2', 'lifecycle', 'core']


def out_of_build():
    path = os.environ.get('OUT_OF_BUILD') or os.path.join(ROOT, 'build', 'out-of-build.txt')
    if not os.path.exists(path):
        return set()
    return {ln.split('#')[0].strip() for ln in open(path) if ln.split('#')[0].strip()}


def link_sources():
    bs = os.path.join(T, 'build-src')
    shutil.rmtree(bs, ignore_errors=True)
    os.makedirs(os.path.join(bs, *APP_PACKAGE.split('.')))
    skip = out_of_build()
    for base in ('src/main/java', 'stubs/java'):
        top = os.path.join(ROOT, base)
        for dirpath, _, files in os.walk(top):
            for f in files:
                if not f.endswith(('.kt', '.java')):
                    continue
                full = os.path.join(dirpath, f)
                if os.path.relpath(full, ROOT) in skip:
                    continue
                dest = os.path.join(bs, os.path.relpath(full, top))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(full, dest)
    return bs


def unzip_member(zf, name, dest_dir):
    import io
    with zipfile.ZipFile(io.BytesIO(zf.read(name))) as inner:
        inner.extractall(dest_dir)


def manifest_package(zf):
    m = re.search(rb'package="([^"]+)"', zf.read('AndroidManifest.xml'))
    return m.group(1).decode() if m else None


def unpack_aars():
    libs = []
    aars = sorted(os.listdir(os.path.join(T, 'aars')))
    stamp_dir = os.path.join(T, 'aar-stamps')
    os.makedirs(stamp_dir, exist_ok=True)
    for aar in [os.path.join(T, 'aars', a) for a in aars] + [os.path.join(T, 'link', 'monitor.aar')]:
        name = os.path.basename(aar)[:-4]
        test_only = name == 'monitor'
        with zipfile.ZipFile(aar) as zf:
            names = zf.namelist()
            stamp = os.path.join(stamp_dir, name)
            classes = os.path.join(T, 'test-classes' if test_only else 'classes')
            if not os.path.exists(stamp):
                for n in names:
                    if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                        unzip_member(zf, n, classes)
                open(stamp, 'w').close()
            if test_only:
                continue
            pkg = manifest_package(zf)
            res = os.path.join(T, 'aar-res', name)
            if not os.path.exists(res):
                os.makedirs(res)
                for n in names:
                    if n.startswith('res/') and not n.endswith('/'):
                        zf.extract(n, res)
                if 'R.txt' in names:
                    zf.extract('R.txt', res)
            libs.append((name, pkg, res))
    return libs


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def rewrite_library_res(libs):
    """aapt v1 lacks some aapt2 syntax: rewrite it in the copies (once)."""
    if all(os.path.exists(os.path.join(res, '.rewritten')) for _, _, res in libs):
        return
    macros, fractions = {}, set()
    for _, _, res in libs:
        for dirpath, _, files in os.walk(os.path.join(res, 'res')):
            for f in files:
                if f.endswith('.xml') and os.path.basename(dirpath).startswith('values'):
                    text = open(os.path.join(dirpath, f), encoding='utf-8').read()
                    for m in MACRO.finditer(text):
                        macros[m.group(1)] = m.group(2).strip()
                    fractions.update(re.findall(r'<dimen name="([^"]+)">[0-9.]+%</dimen>', text))
    for _, _, res in libs:
        done = os.path.join(res, '.rewritten')
        if os.path.exists(done):
            continue
        for dirpath, _, files in os.walk(os.path.join(res, 'res')):
            folder = os.path.basename(dirpath)
            for f in files:
                if not f.endswith('.xml'):
                    continue
                p = os.path.join(dirpath, f)
                text = open(p, encoding='utf-8').read()
                new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
                new = re.sub(r'@dimen/([A-Za-z0-9_.]+)',
                             lambda m: ('@fraction/' if m.group(1) in fractions else '@dimen/') + m.group(1), new)
                if folder.startswith('values'):
                    new = MACRO.sub('', new)
                    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                    new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
                    new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
                    new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                    new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                                 r'<item name="\1" type="fraction">\2</item>', new)
                else:
                    new = new.replace('"@id/', '"@+id/')
                if new != text:
                    open(p, 'w', encoding='utf-8').write(new)
        open(done, 'w').close()


def order(libs):
    def rank(lib):
        name = lib[0]
        for i, prefix in enumerate(LAST):
            if name.startswith(prefix + '-'):
                return i + 1
        return 0
    return sorted(libs, key=rank)


def parse_rtxt(path):
    entries = []
    for ln in open(path):
        parts = ln.split(None, 3)
        if len(parts) == 4:
            entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def write_r(package, entries, final, dest_root, constant=False):
    by_type = {}
    for kind, typ, name, _ in entries:
        value = final.get((typ, name))
        if value is None:
            continue
        by_type.setdefault(typ, []).append((kind, name, value))
    out = ['package %s;' % package, '', 'public final class R {']
    for typ in sorted(by_type):
        out.append('  public static final class %s {' % typ)
        for kind, name, value in by_type[typ]:
            mod = 'public static final' if constant else 'public static'
            out.append('    %s %s %s = %s;' % (mod, kind, name, value))
        out.append('  }')
    out.append('}')
    d = os.path.join(dest_root, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(out) + '\n')


def aapt(args):
    r = subprocess.run(['aapt', 'package'] + args, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt failed')


def link(libs, bs):
    libs = [lib for lib in order(libs) if os.path.isdir(os.path.join(lib[2], 'res'))]
    stub_libs = []  # stand-in libraries: stubs/res/<package>/ with an AndroidManifest.xml and res/
    stubs_res = os.path.join(ROOT, 'stubs', 'res')
    if os.path.isdir(stubs_res):
        for pkg in sorted(os.listdir(stubs_res)):
            stub_libs.append((pkg, pkg, os.path.join(stubs_res, pkg)))
    res_dirs = [os.path.join(ROOT, 'src', 'main', 'res')] + [os.path.join(l[2], 'res') for l in stub_libs + libs]
    gen = os.path.join(T, 'gen-r')
    os.makedirs(gen, exist_ok=True)
    args = ['-f', '-m', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
            '-I', ANDROID_JAR, '-J', bs, '-F', os.path.join(T, 'resources.ap_'), '--output-text-symbols', gen]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        args += ['-A', assets]
    for d in res_dirs:
        if os.path.isdir(d):
            args += ['-S', d]
    aapt(args)
    final = {(typ, name): value for _, typ, name, value in parse_rtxt(os.path.join(gen, 'R.txt'))}
    packages = {}
    for name, pkg, res in libs:
        rtxt = os.path.join(res, 'R.txt')
        if pkg and pkg != APP_PACKAGE and os.path.exists(rtxt):
            packages.setdefault(pkg, []).extend(parse_rtxt(rtxt))
    for pkg, _, res in stub_libs:
        sym = os.path.join(T, 'stub-r', pkg)
        os.makedirs(os.path.join(sym, *pkg.split('.')), exist_ok=True)
        aapt(['-f', '-m', '--auto-add-overlay', '-M', os.path.join(res, 'AndroidManifest.xml'), '-I', ANDROID_JAR,
              '-J', sym, '--output-text-symbols', sym, '-S', os.path.join(res, 'res')])
        packages.setdefault(pkg, []).extend(parse_rtxt(os.path.join(sym, 'R.txt')))
    for pkg, entries in packages.items():
        seen, unique = set(), []
        for e in entries:
            if (e[1], e[2]) not in seen:
                seen.add((e[1], e[2]))
                unique.append(e)
        write_r(pkg, unique, final, bs)


def test_config():
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def main():
    bs = link_sources()
    libs = unpack_aars()
    rewrite_library_res(libs)
    link(libs, bs)
    test_config()


if __name__ == '__main__':
    main()
