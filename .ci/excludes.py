#!/usr/bin/env python3
"""Staged compile: finds the files under src/main/java that do not compile yet (javac, repeated until no new
file fails) and writes them between the EXCLUDES markers of pom.xml (it runs aapt first).
Usage: python3 .ci/excludes.py [--check]   (--check: print the list, leave the pom alone)"""
import os, re, subprocess, sys, tempfile
os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
cp_file = 'target/cp.txt'
subprocess.run(['mvn', '-q', '-B', 'clean', 'generate-sources', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file], check=True)
cp = 'target/classes:' + open(cp_file).read().strip()
def files(root):
	out = []
	for d, _, fs in os.walk(root):
		out += [os.path.join(d, f) for f in fs if f.endswith('.java')]
	return sorted(out)
fixed = files('target/generated-sources/r') + files('target/generated-sources/apklib') + files('stubs/java')
cand = set(files('src/main/java'))
err = re.compile(r'^(\S+\.java):\d+: error')
while True:
	with tempfile.TemporaryDirectory() as out:
		args = os.path.join(out, 'args')
		with open(args, 'w') as f:
			f.write('\n'.join(fixed + sorted(cand)))
		r = subprocess.run(['javac', '-d', out, '-cp', cp, '-encoding', 'UTF-8', '-nowarn', '-proc:none',
			'-implicit:none', '-Xmaxerrs', '1000000', '-XDshould-stop.ifError=FLOW', '@' + args],
			capture_output=True, text=True)
	bad = {m.group(1) for l in r.stderr.splitlines() for m in [err.match(l)] if m}
	outside = sorted(b for b in bad if b not in cand)
	if outside:
		sys.exit('these must compile:\n' + '\n'.join(outside) + '\n' + r.stderr[-5000:])
	if not bad:
		break
	cand -= bad
	print('failing:', len(bad), 'still in:', len(cand), file=sys.stderr)
ex = sorted(os.path.relpath(f, 'src/main/java') for f in files('src/main/java') if f not in cand)
print(len(ex), 'excluded,', len(cand), 'compile', file=sys.stderr)
if '--check' in sys.argv:
	print('\n'.join(ex))
	sys.exit(0)
pom = open('pom.xml').read()
block = ''.join('\t\t\t\t\t\t<exclude>%s</exclude>\n' % e for e in ex)
pom = re.sub(r'(<!-- EXCLUDES BEGIN -->\n)(.*?)(\t*<!-- EXCLUDES END -->)', lambda m: m.group(1) + block + m.group(3), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
