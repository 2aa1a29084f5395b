// Runs in Maven's process-sources phase, after kapt: Debian's aapt 1 links the app's resources with
// every AAR's (copies that prepare.groovy rewrote) against Debian's framework-res.apk, writes
// target/resources.ap_ (Robolectric reads it) and R.java for the app and each library package.
def target = new File(project.build.directory)
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').absolutePath,
           '-I', project.properties['android.framework.res'],
           '-J', gen.absolutePath,
           '-F', new File(target, 'resources.ap_').absolutePath,
           '-S', new File(project.basedir, 'src/main/res').absolutePath]
project.properties['aapt.resDirs'].split(File.pathSeparator).findAll { it }.each { cmd += ['-S', it] }
def assets = new File(project.basedir, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.absolutePath]
def extra = project.properties['aapt.extraPackages']
if (extra) cmd += ['--extra-packages', extra]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
  throw new RuntimeException("aapt failed (${proc.exitValue()}):\n$out\n$err")
}
project.compileSourceRoots.add(gen.absolutePath)
