"""Writes one R.java per library package from its R.txt, each value taken from the app's final R.txt
(aapt's --extra-packages would write 100 MB of source instead). Usage: library-r.py FINAL_R_TXT GEN_DIR AAR_DIR..."""
import os, re, sys

def read(path):
    rows = {}
    for line in open(path):
        m = re.match(r"(int(?:\[\])?) (\w+) (\w+) (.*)", line.strip())
        if m:
            rows[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return rows

final = read(sys.argv[1])
gen = sys.argv[2]
done = set()
for aar in sys.argv[3:]:
    rtxt, manifest = os.path.join(aar, "R.txt"), os.path.join(aar, "AndroidManifest.xml")
    if not (os.path.isfile(rtxt) and os.path.isfile(manifest)):
        continue
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8", errors="replace").read())
    if not m or m.group(1) in done or m.group(1) == "io.github.zenvevio.cloudstream":
        continue
    pkg = m.group(1)
    done.add(pkg)
    classes = {}
    for (typ, name), (kind, value) in read(rtxt).items():
        kind, value = final.get((typ, name), (kind, value))
        if kind == "int[]":
            value = value.strip()
            value = "{ " + value.strip("{} ") + " }"
        classes.setdefault(typ, []).append(f"    public static {kind} {name} = {value};")
    out = os.path.join(gen, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for typ, fields in sorted(classes.items()):
            f.write(f"  public static final class {typ} {{\n" + "\n".join("  " + x for x in sorted(fields)) + "\n  }\n")
        f.write("}\n")
