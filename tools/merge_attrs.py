#!/usr/bin/env python3
"""Build step: aapt v1 refuses an attr defined twice with different formats across libraries.
Keeps the first definition in the order the res folders are given and turns later ones into
plain references (top-level duplicates dropped, format/enum/flag stripped inside styleables)."""
import glob
import re
import sys
import xml.etree.ElementTree as ET

for prefix, uri in (("android", "http://schemas.android.com/apk/res/android"),
                    ("tools", "http://schemas.android.com/tools"),
                    ("app", "http://schemas.android.com/apk/res-auto")):
    ET.register_namespace(prefix, uri)


def defines(attr):
    return "format" in attr.attrib or len(attr) > 0


seen = set()
for res in sys.argv[1:]:
    for path in sorted(glob.glob(res + "/values/*.xml")):
        text = open(path, encoding="utf-8").read()
        if "<attr" not in text:
            continue
        root = ET.fromstring(text)
        changed = False
        for attr in list(root.findall("attr")):
            name = attr.get("name")
            if name.startswith("android:") or not defines(attr):
                continue
            if name in seen:
                root.remove(attr)
                changed = True
            else:
                seen.add(name)
        for styleable in root.findall("declare-styleable"):
            for attr in styleable.findall("attr"):
                name = attr.get("name")
                if name.startswith("android:") or not defines(attr):
                    continue
                if name in seen:
                    attr.attrib.pop("format", None)
                    for child in list(attr):
                        attr.remove(child)
                    changed = True
                else:
                    seen.add(name)
        if changed:
            open(path, "w", encoding="utf-8").write(ET.tostring(root, encoding="unicode"))
