#!/usr/bin/env python3
"""The Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each aar in target/aars (classes.jar and libs/*.jar into target/classes), and Robolectric's own aars
   (target/test-aars) into target/test-classes.
2. Copies each aar's res/ through a filter for what Debian's aapt 1 rejects.
3. Runs aapt once over src/main/res, src/products/res and every aar's res/, with Debian's framework-res.apk (API 29)
   and a tiny 'android' package declaring the newer attributes the aars use: one resource table for both programs,
   R for com.altero.pugpigbolt and com.altero.pugpig.products.lib, and target/resources.ap_. Each aar's own R class
   is then written from its R.txt with the app's ids.
4. Runs aapt again under Pugpig Products' manifest (src/products/res-own first, then the same folders in the same
   order, and src/products/assets): target/products.ap_. Its ids must be those of the first run.
5. Writes com/android/tools/test_config.properties, which Robolectric reads, into target/test-classes, and Products'
   own copy under target/test-classes/products (read by ProductsTestRunner).
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(BASE, "target")
AARS, TEST_AARS, WORK, CLASSES, GEN = (os.path.join(T, d) for d in
                                        ("aars", "test-aars", "aar", "classes", "generated-sources/r"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST, RES, ASSETS = (os.path.join(BASE, "src/main", d) for d in ("AndroidManifest.xml", "res", "assets"))
PACKAGE = "com.altero.pugpigbolt"
PRODUCTS = os.path.join(BASE, "src/products")
P_MANIFEST, P_RES, P_RES_OWN, P_ASSETS = (os.path.join(PRODUCTS, d) for d in
                                          ("AndroidManifest.xml", "res", "res-own", "assets"))
P_PACKAGE = "com.altero.pugpig.products.lib"
# R classes that the first commit holds: aapt writes no second copy of them.
CHECKED_IN_R = {"androidx.recyclerview", "com.google.android.play.core.client"}
# Attributes newer than framework-res.apk's API 29 that the aars use, with their platform ids.
NEWER_ATTRS = {"lStar": "0x01010647"}


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("%s failed:\n%s%s" % (cmd[0], r.stdout, r.stderr))
    return r.stdout


def unpack(aar, dest, classes=CLASSES):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n):
                        z.extract(n, classes)


def filter_res(src, dest, macros):
    for d in sorted(os.listdir(src)):
        v = re.search(r"-v(\d+)(-|$)", d)
        if v and int(v.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s, o = os.path.join(src, d, f), os.path.join(dest, d, f)
            if not f.endswith(".xml"):
                shutil.copy(s, o)
                continue
            x = open(s, encoding="utf-8").read()
            x = re.sub(r"<macro\b[^>]*>.*?</macro>", "", x, flags=re.S)
            x = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], x)
            x = re.sub(r"<id\s+name=", '<item type="id" name=', x)
            x = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", x)
            x = re.sub(r'(<attr\s+name="android:\w+")\s+format="[^"]*"', r"\1", x)
            x = re.sub(r"<dimen(\s+name=\"[^\"]+\")>([^<]*%)</dimen>", r'<item type="dimen"\1 format="fraction">\2</item>', x)
            if d.startswith("layout"):
                x = x.replace('"@id/', '"@+id/')
            open(o, "w", encoding="utf-8").write(x)


def newer_attrs_apk():
    d = os.path.join(T, "android-newer-attrs")
    os.makedirs(os.path.join(d, "res/values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, "res/values/public.xml"), "w").write("<resources>\n%s</resources>\n" % "".join(
        '  <attr name="%s" format="float"/>\n  <public type="attr" name="%s" id="%s"/>\n' % (n, n, i)
        for n, i in NEWER_ATTRS.items()))
    apk = os.path.join(d, "android.apk")
    run("aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"), "-S", os.path.join(d, "res"),
        "-I", FRAMEWORK, "-F", apk)
    return apk


def write_r(package, r_txt, ids):
    """R for one aar package: its own R.txt symbols with the ids the app's table gives them."""
    classes = {}
    for line in open(r_txt):
        kind, typ, name = line.split()[:3]
        if name in ids.get(typ, {}):
            classes.setdefault(typ, []).append("    public static final %s %s = %s;\n" % (kind, name, ids[typ][name][1]))
    out = os.path.join(GEN, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for typ, fields in sorted(classes.items()):
            f.write("  public static final class %s {\n  %s  }\n" % (typ, "  ".join(fields)))
        f.write("}\n")


def main():
    os.makedirs(CLASSES, exist_ok=True)
    aars = sorted(a for a in os.listdir(AARS) if a.endswith(".aar"))
    stamp = os.path.join(WORK, ".unpacked")
    if not os.path.exists(stamp):
        for a in aars:
            unpack(os.path.join(AARS, a), os.path.join(WORK, a[:-4]))
        for a in sorted(set(os.listdir(TEST_AARS)) - set(aars)):
            unpack(os.path.join(TEST_AARS, a), os.path.join(WORK, "test", a[:-4]), os.path.join(T, "test-classes"))
        open(stamp, "w").close()
    macros = {}
    for a in aars:
        for v in ("values",):
            p = os.path.join(WORK, a[:-4], "res", v)
            for f in os.listdir(p) if os.path.isdir(p) else []:
                for m in re.finditer(r'<macro\s+name="([^"]+)">(.*?)</macro>', open(os.path.join(p, f)).read(), re.S):
                    macros[m.group(1)] = m.group(2).strip()
    # The folder order fixes the ids (aapt 1 numbers them in -S order): both runs use it unchanged.
    res_dirs, packages = [RES, P_RES], {}
    for a in aars:
        src = os.path.join(WORK, a[:-4], "res")
        man = open(os.path.join(WORK, a[:-4], "AndroidManifest.xml")).read()
        pkg = re.search(r'package="([^"]+)"', man).group(1)
        r_txt = os.path.join(WORK, a[:-4], "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) and pkg not in CHECKED_IN_R:
            packages[pkg] = r_txt
        if os.path.isdir(src):
            dest = os.path.join(T, "aar-res", a[:-4])
            shutil.rmtree(dest, ignore_errors=True)
            os.makedirs(dest)
            filter_res(src, dest, macros)
            if os.path.isdir(dest):
                res_dirs.append(dest)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    aapt = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-I", FRAMEWORK,
            "-I", newer_attrs_apk()]
    cmd = aapt + ["-M", MANIFEST, "-J", GEN, "--custom-package", PACKAGE, "--extra-packages", P_PACKAGE,
                  "--output-text-symbols", T, "-F", os.path.join(T, "resources.ap_")]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    run(*cmd)
    # Products: its own package and manifest over the same table; res-own only overrides names the table has.
    scratch = os.path.join(T, "products-r")
    shutil.rmtree(scratch, ignore_errors=True)
    os.makedirs(scratch)
    cmd = aapt + ["-M", P_MANIFEST, "-J", scratch, "--output-text-symbols", scratch,
                  "-F", os.path.join(T, "products.ap_"), "-S", P_RES_OWN]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(P_ASSETS):
        cmd += ["-A", P_ASSETS]
    run(*cmd)
    if open(os.path.join(scratch, "R.txt")).read() != open(os.path.join(T, "R.txt")).read():
        sys.exit("Products' resource ids differ from Bolt's: src/products/res-own may only override names "
                 "(compare target/products-r/R.txt with target/R.txt)")
    ids = {}
    for line in open(os.path.join(T, "R.txt")):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        ids.setdefault(typ, {})[name] = (kind, value)
    for pkg, r_txt in packages.items():
        write_r(pkg, r_txt, ids)
    for pkg in (PACKAGE, P_PACKAGE):
        r_java = os.path.join(GEN, *pkg.split("."), "R.java")
        text = open(r_java).read()
        open(r_java, "w").write(re.sub(r"/\*\*.*?\*/\s*", "", text, flags=re.S))
    for sub, props in (("", (MANIFEST, ASSETS, "resources.ap_", PACKAGE)),
                       ("products", (P_MANIFEST, P_ASSETS, "products.ap_", P_PACKAGE))):
        tools = os.path.join(T, "test-classes", sub, "com/android/tools")
        os.makedirs(tools, exist_ok=True)
        with open(os.path.join(tools, "test_config.properties"), "w") as f:
            f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
                    "android_custom_package=%s\n" % (props[0], props[1], os.path.join(T, props[2]), props[3]))


if __name__ == "__main__":
    main()
