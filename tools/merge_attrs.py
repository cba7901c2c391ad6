#!/usr/bin/env python3
"""Build step: aapt v1 refuses an attr defined twice with different formats across libraries.
Keeps the first definition in the order the res folders are given and turns later ones into
plain references (top-level duplicates dropped, format/enum/flag stripped inside styleables)."""
import glob
import sys
import xml.etree.ElementTree as ET

for prefix, uri in (("android", "http://schemas.android.com/apk/res/android"),
                    ("tools", "http://schemas.android.com/tools"),
                    ("app", "http://schemas.android.com/apk/res-auto")):
    ET.register_namespace(prefix, uri)

seen = set()
for res in sys.argv[1:]:
    for path in sorted(glob.glob(res + "/values/*.xml")):
        root = ET.parse(path).getroot()
        changed = False
        for parent in [root] + root.findall("declare-styleable"):
            for attr in parent.findall("attr"):
                name = attr.get("name")
                if name.startswith("android:") or not ("format" in attr.attrib or len(attr)):
                    continue
                if name not in seen:
                    seen.add(name)
                    continue
                if parent is root:
                    root.remove(attr)
                else:
                    attr.attrib.pop("format", None)
                    attr[:] = []
                changed = True
        if changed:
            ET.ElementTree(root).write(path, encoding="unicode")
