#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources after the AARs are listed.

Maven has no Android plug-in here, so this does what Android's build would: it unpacks the AARs,
links the app's
resources with those of every AAR through Debian's aapt v1, writes each library's R class with the
final ids, puts the AARs' classes on the class path (target/classes, or target/test-classes for
androidx.test), tells Robolectric where the packaged resources are, and builds the native stand-in
library of stubs/native with gcc.
"""
import os
import re
import shutil
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
OWN_PACKAGES = {"chat.myassistant", "com.aldalio.module.iap"}
# aapt takes the first of two equal resources: a library goes before those it builds on.
ORDER = ["material", "preference", "appcompat", "appcompat-resources", "constraintlayout",
         "viewpager2", "recyclerview", "fragment", "activity", "coordinatorlayout", "transition"]


def aars():
    repository = os.path.expanduser(os.path.join("~", ".m2", "repository"))
    shutil.rmtree(os.path.join(TARGET, "aar"), ignore_errors=True)
    for path in open(os.path.join(TARGET, "aars.txt"), encoding="utf-8").read().strip().split(":"):
        # The folder keeps the repository layout, so two AARs with one name don't meet.
        dest = os.path.join(TARGET, "aar", os.path.relpath(os.path.dirname(path), repository))
        with zipfile.ZipFile(path) as z:
            z.extractall(dest)
    found = []
    for root, dirs, files in os.walk(os.path.join(TARGET, "aar")):
        if "AndroidManifest.xml" in files:
            text = open(os.path.join(root, "AndroidManifest.xml"), encoding="utf-8").read()
            package = re.search(r'package="([^"]+)"', text).group(1)
            rel = os.path.relpath(root, os.path.join(TARGET, "aar")).split(os.sep)
            found.append({"dir": root, "package": package, "artifact": rel[-2],
                          "test": rel[0] == "androidx" and rel[1] == "test"})
            dirs[:] = []
    rank = {name: i for i, name in enumerate(ORDER)}
    found.sort(key=lambda a: (rank.get(a["artifact"], len(ORDER)), a["artifact"]))
    return found


def copy_res(aar, dest):
    """Copies an AAR's res/, rewriting the few forms that aapt v1 can't read."""
    for root, _, files in os.walk(os.path.join(aar["dir"], "res")):
        out_dir = os.path.join(dest, os.path.relpath(root, aar["dir"]))
        os.makedirs(out_dir, exist_ok=True)
        for name in files:
            src, out = os.path.join(root, name), os.path.join(out_dir, name)
            if not name.endswith(".xml"):
                shutil.copyfile(src, out)
                continue
            text = open(src, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
            if os.path.basename(root).startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(out, "w", encoding="utf-8").write(text)


def unpack_classes(aar, dest):
    jars = [os.path.join(aar["dir"], "classes.jar")]
    libs = os.path.join(aar["dir"], "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest)


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        symbols[(rtype, name)] = (kind, value)
    return symbols


def write_library_r(package, r_txt, symbols):
    """One R class for a library package, with its names and the ids aapt gave them."""
    types = {}
    for line in open(r_txt, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in symbols:
            kind, value = symbols[(parts[1], parts[2])]
            types.setdefault(parts[1], []).append("        public static %s %s = %s;" % (
                kind, parts[2], value.replace(" }", "}") if kind == "int[]" else value))
    out = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(types):
        out += ["    public static final class %s {" % rtype] + types[rtype] + ["    }"]
    out.append("}")
    path = os.path.join(TARGET, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(out) + "\n")


def main():
    libraries = aars()
    main_aars = [a for a in libraries if not a["test"]]
    res_dirs, assets = [], os.path.join(TARGET, "assets")
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for i, aar in enumerate(main_aars):
        if os.path.isdir(os.path.join(aar["dir"], "res")):
            dest = os.path.join(TARGET, "aar-res", "%02d-%s" % (i, aar["artifact"]))
            copy_res(aar, dest)
            res_dirs.append(os.path.join(dest, "res"))
        if os.path.isdir(os.path.join(aar["dir"], "assets")):
            shutil.copytree(os.path.join(aar["dir"], "assets"), assets, dirs_exist_ok=True)
    gen = os.path.join(TARGET, "gen-r")
    os.makedirs(gen, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", assets, "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", gen,
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    symbols = read_symbols(os.path.join(gen, "R.txt"))
    shutil.rmtree(os.path.join(TARGET, "generated-sources", "r"), ignore_errors=True)
    done = set(OWN_PACKAGES)
    for aar in main_aars:
        r_txt = os.path.join(aar["dir"], "R.txt")
        if aar["package"] not in done and os.path.exists(r_txt):
            write_library_r(aar["package"], r_txt, symbols)
            done.add(aar["package"])

    for aar in libraries:
        unpack_classes(aar, os.path.join(TARGET, "test-classes" if aar["test"] else "classes"))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package="
                "chat.myassistant\n" % (MANIFEST, os.path.join(TARGET, "resources.ap_")))

    java_home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    os.makedirs(os.path.join(TARGET, "native"), exist_ok=True)
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", os.path.join(java_home, "include"),
                    "-I", os.path.join(java_home, "include", "linux"), "-o",
                    os.path.join(TARGET, "native", "libchatassistant.so"),
                    os.path.join(BASE, "stubs", "native", "chatassistant.c")], check=True)


if __name__ == "__main__":
    main()
