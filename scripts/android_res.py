#!/usr/bin/env python3
"""Android resources for the Maven build: unpacks the AARs that Maven copied to <build>/aar (classes into
<build>/classes, res for aapt), patches the AARs' res where Debian's aapt v1 can't read it, runs aapt to make R
and the resource apk, and writes the config that Robolectric reads from the test class path.

usage: android_res.py <build dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1])
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.paketkuotadata.apk'


def unpack(aar, dest, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar'))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith('.class') and not name.endswith('module-info.class'):
                        z.extract(name, classes)


def patch_res(res):
    """Rewrites what aapt v1 can't read (see shared build notes); only the unpacked AARs are touched."""
    for folder in glob.glob(os.path.join(res, '*-v3[0-9]')):
        shutil.rmtree(folder)
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr [^>]*name="android:[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), new)
            new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%p?)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        if os.path.basename(os.path.dirname(path)).startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if macros:
            for _ in range(3):
                new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def lstar_apk(work):
    """A one-attribute framework overlay: androidx.core >= 1.7 names android:lStar, which API 29's framework lacks."""
    apk = os.path.join(work, 'lstar.apk')
    if os.path.exists(apk):
        return apk
    src = os.path.join(work, 'lstar')
    os.makedirs(os.path.join(src, 'res', 'values'), exist_ok=True)
    open(os.path.join(src, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(src, 'res', 'values', 'attrs.xml'), 'w').write(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(src, 'AndroidManifest.xml'),
                    '-S', os.path.join(src, 'res'), '-F', apk], check=True)
    return apk


def main():
    aars = os.path.join(BUILD, 'aar')
    work = os.path.join(BUILD, 'aar-x')
    classes = os.path.join(BUILD, 'classes')
    gen = os.path.join(BUILD, 'generated-sources', 'r')
    os.makedirs(work, exist_ok=True)
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(aars, '*.aar'))):
        dest = os.path.join(work, os.path.basename(aar)[:-4])
        stamp = os.path.join(dest, '.unpacked')
        if not os.path.exists(stamp) or not os.path.isdir(os.path.join(classes, 'androidx')):
            shutil.rmtree(dest, ignore_errors=True)
            unpack(aar, dest, classes)
            if os.path.isdir(os.path.join(dest, 'res')):
                patch_res(os.path.join(dest, 'res'))
            open(stamp, 'w').close()
        res = os.path.join(dest, 'res')
        rtxt = os.path.join(dest, 'R.txt')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            manifest = open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(BUILD, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-I', FRAMEWORK, '-I', lstar_apk(work), '-J', gen, '-F', apk]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages) - {PACKAGE}))]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    noise = ('Invalid ID 0x00000000', 'beyond type entryCount', 'nothing matches overlay file', 'entry count inconsistent', 'Entry count')
    for line in (result.stdout + result.stderr).splitlines():
        if not any(n in line for n in noise):
            print(line)
    if result.returncode != 0:
        sys.exit(result.returncode)
    config = os.path.join(BUILD, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, PACKAGE))


if __name__ == '__main__':
    main()
