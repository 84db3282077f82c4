#!/usr/bin/env python3
"""Compiles src/main/res with Debian's aapt into <build>/resources.apk, the resource APK that Robolectric loads.

R.java stays the app's R: every resource keeps the id that R.java gives it. This writes
<build>/generated-res/values/public.xml (an id for each resource that res/ holds) and ids.xml (every R.id),
and fails when a resource has no id in R.java. It also unpacks the jars of the AARs that Maven copied.
"""
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/com/elritia/danke/R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "integer": "integer", "bool": "bool", "string-array": "array", "integer-array": "array",
              "array": "array", "plurals": "plurals"}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids.setdefault(kind, {})[m.group(1)] = m.group(2)
    return ids


def resources():
    """(type, name) of every resource in res/, layouts' @+id aside."""
    found = set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for f in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, f)
            if kind != "values":
                found.add((kind, f.split(".")[0]))
                continue
            for el in ET.parse(path).getroot():
                if el.tag == "declare-styleable":
                    found.update(("attr", a.get("name")) for a in el if not a.get("name").startswith("android:"))
                elif el.tag == "item":
                    found.add((el.get("type"), el.get("name")))
                elif el.tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[el.tag], el.get("name")))
    return found


def unpack_aars(build):
    aars = os.path.join(build, "aar")
    for aar in os.listdir(aars):
        if aar.endswith(".aar"):
            with zipfile.ZipFile(os.path.join(aars, aar)) as z:
                z.extractall(os.path.join(aars, aar[:-4]), [n for n in z.namelist() if n.endswith(".jar")])


def main(build):
    unpack_aars(build)
    ids = r_ids()
    missing, public = [], []
    for kind, name in sorted(resources()):
        rid = ids.get(kind, {}).get(name.replace(".", "_"))
        if rid is None:
            missing.append(f"{kind}/{name}")
        else:
            public.append(f'  <public type="{kind}" name="{name}" id="{rid}" />')
    for folder in os.listdir(RES):
        if folder.startswith("layout"):
            for f in os.listdir(os.path.join(RES, folder)):
                for name in re.findall(r'@\+id/(\w+)', open(os.path.join(RES, folder, f), encoding="utf-8").read()):
                    if name not in ids["id"]:
                        missing.append(f"id/{name} ({folder}/{f})")
    if missing:
        sys.exit("resources with no id in R.java: " + ", ".join(sorted(set(missing))))
    public += [f'  <public type="id" name="{n}" id="{i}" />' for n, i in sorted(ids["id"].items())]
    values = os.path.join(build, "generated-res/values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "\n".join(public) + "\n</resources>\n")
    with open(os.path.join(values, "ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{n}" />\n' for n in sorted(ids["id"])) + "</resources>\n")
    subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-S", RES,
                    "-S", os.path.join(build, "generated-res"), "-I", FRAMEWORK,
                    "-F", os.path.join(build, "resources.apk")], check=True)


if __name__ == "__main__":
    main(sys.argv[1])
