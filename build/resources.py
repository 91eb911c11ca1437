#!/usr/bin/env python3
"""Does the Android build steps that Maven has no plugin for (run by exec-maven-plugin in
generate-sources, from the project's root):
1. unpacks each AAR that copy-dependencies put in target/aars: its classes.jar and libs/*.jar go
   into target/classes (Maven puts no AAR on a class path), its res/ into target/aar-res with the
   fix-ups that aapt 1 needs;
2. compiles src/main/res and the AARs' resources with Debian's aapt 1 against Android's
   framework-res.apk into the app's R, one R per AAR package (target/generated-sources/r) and
   target/resources.ap_;
3. writes the test config that makes Robolectric load that resource package.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, "target")
CLASSES = os.path.join(TARGET, "classes")
AAR_RES = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
APP_PACKAGE = "com.app.usage.datamanager"
# Dependents' resources go before their dependencies' (the earlier -S wins with overlays).
FIRST = ["material", "appcompat", "appcompat-resources"]
LAST = ["core", "core-ktx"]


def unpack_classes(aar, name):
    jars = [n for n in aar.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
    for jar in jars:
        path = os.path.join(TARGET, "aar-jars", name + "-" + os.path.basename(jar))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(aar.read(jar))
        with zipfile.ZipFile(path) as z:
            for entry in z.namelist():
                if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                    continue
                if not entry.endswith("/"):
                    z.extract(entry, CLASSES)


def fix_res(res_dir):
    for path in glob.glob(os.path.join(res_dir, "**", "*.xml"), recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def order(item):
    # file names are group.artifact-version.aar
    artifact = re.sub(r"-[0-9][^-]*$", "", os.path.basename(item[0])[:-4]).split(".")[-1]
    if artifact in FIRST:
        return (0, FIRST.index(artifact))
    if artifact in LAST:
        return (2, LAST.index(artifact))
    return (1, 0)


def main():
    shutil.rmtree(AAR_RES, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(GEN, exist_ok=True)
    found = []
    for path in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(path)[:-4]
        with zipfile.ZipFile(path) as aar:
            unpack_classes(aar, name)
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = [n for n in aar.namelist() if n.startswith("res/") and not n.endswith("/")]
            res_dir = None
            if res:
                res_dir = os.path.join(AAR_RES, name)
                for entry in res:
                    aar.extract(entry, res_dir)
                res_dir = os.path.join(res_dir, "res")
                fix_res(res_dir)
            found.append((path, package, res_dir))
    found.sort(key=order)
    packages = []
    for _, package, res_dir in found:
        if res_dir and package not in packages and package != APP_PACKAGE:
            packages.append(package)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-S", os.path.join(ROOT, "src", "main", "res"), "-S", os.path.join(ROOT, "stubs", "res")]
    for _, _, res_dir in found:
        if res_dir:
            cmd += ["-S", res_dir]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "-F", os.path.join(TARGET, "resources.ap_"),
            "--extra-packages", ":".join(packages)]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit(result.returncode)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    assets = os.path.join(ROOT, "src", "main", "assets")
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
