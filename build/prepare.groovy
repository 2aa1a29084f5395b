// Runs in Maven's initialize phase (gmavenplus). Maven puts no AAR on a class path, and the build
// has no Android Gradle plugin, so this script:
//  1. unpacks every resolved AAR into target/aars, points its artifact at one jar (classes.jar
//     merged with libs/*.jar) and marks it as a class-path jar, so kotlinc, kapt, javac and
//     surefire all see it;
//  2. copies each AAR's res/ rewritten for Debian's aapt 1 (written for aapt2 upstream);
//  3. rewrites the android-extensions compiler plugin from the embeddable compiler's package
//     prefix to the plain compiler's one, for kotlin-maven-plugin;
//  4. hands the compiler the sources of src/main/java and stubs/android that build.excludes leaves in.
import java.util.zip.*
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.*
import org.objectweb.asm.commons.*

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
aarRoot.mkdirs()

def unzip = { File zip, File dir ->
  new ZipFile(zip).withCloseable { zf ->
    zf.entries().each { e ->
      def out = new File(dir, e.name)
      if (e.directory) { out.mkdirs(); return }
      out.parentFile.mkdirs()
      out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
  }
}

def mergeJars = { List<File> jars, File out ->
  def seen = new HashSet<String>()
  new ZipOutputStream(new FileOutputStream(out)).withCloseable { zos ->
    jars.each { jar ->
      new ZipFile(jar).withCloseable { zf ->
        zf.entries().each { e ->
          if (e.directory || !seen.add(e.name)) return
          zos.putNextEntry(new ZipEntry(e.name))
          zos << zf.getInputStream(e)
          zos.closeEntry()
        }
      }
    }
  }
}

// aapt 1 reads neither macros, bare <id/> items, formats on android: attrs, percentage dimens nor
// forward "@id/" references outside values/.
def rewriteRes = { File src, File dst ->
  def macros = [:]
  src.eachFileRecurse { f ->
    if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
      (f.getText('UTF-8') =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
    }
  }
  src.eachFileRecurse { f ->
    if (f.directory) return
    def rel = src.toPath().relativize(f.toPath()).toString()
    def out = new File(dst, rel)
    out.parentFile.mkdirs()
    if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
    def text = f.getText('UTF-8')
    if (f.parentFile.name.startsWith('values')) {
      text = text.replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>/, '')
      text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
      text = text.replaceAll(/<id name="([^"]+)">\s*<\/id>/, '<item type="id" name="$1"/>')
      text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
      text = text.replaceAll(/<attr format="[^"]*"\s+(name="android:[^"]+")/, '<attr $1')
      text = text.replaceAll(/<dimen name="([^"]+)">([-0-9.]+%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
    } else {
      text = text.replace('"@id/', '"@+id/')
    }
    macros.each { k, v -> text = text.replace("@macro/$k", v) }
    out.setText(text, 'UTF-8')
  }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
  def jar = new File(dir, 'merged.jar')
  if (!jar.exists()) {
    unzip(a.file, dir)
    def jars = [new File(dir, 'classes.jar')].findAll { it.exists() }
    def libs = new File(dir, 'libs')
    if (libs.isDirectory()) jars += libs.listFiles().findAll { it.name.endsWith('.jar') }.sort()
    if (jars) mergeJars(jars, jar) else new ZipOutputStream(new FileOutputStream(jar)).close()
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) rewriteRes(res, new File(dir, 'res-aapt1'))
  }
  a.file = jar
  def handler = new DefaultArtifactHandler('jar')
  handler.addedToClasspath = true
  a.artifactHandler = handler
  def res1 = new File(dir, 'res-aapt1')
  if (res1.isDirectory()) {
    resDirs << res1.absolutePath
    def manifest = new File(dir, 'AndroidManifest.xml')
    def pkg = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)[0][1]
    if (!packages.contains(pkg)) packages << pkg
  }
}
project.properties['aapt.resDirs'] = resDirs.join(File.pathSeparator)
project.properties['aapt.extraPackages'] = packages.join(':')

// The android-extensions plugin on the registry is built for kotlin-compiler-embeddable.
def pluginJar = new File(target, 'kotlin-android-extensions.jar')
if (!pluginJar.exists()) {
  def v = project.properties['kotlin.version']
  def original = new File(session.localRepository.basedir,
      "org/jetbrains/kotlin/kotlin-android-extensions/$v/kotlin-android-extensions-${v}.jar")
  def remapper = new Remapper() {
    String map(String name) {
      name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name
    }
  }
  new ZipOutputStream(new FileOutputStream(pluginJar)).withCloseable { zos ->
    new ZipFile(original).withCloseable { zf ->
      zf.entries().each { e ->
        if (e.directory) return
        byte[] bytes = zf.getInputStream(e).bytes
        if (e.name.endsWith('.class')) {
          def writer = new ClassWriter(0)
          new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0)
          bytes = writer.toByteArray()
        }
        zos.putNextEntry(new ZipEntry(e.name))
        zos.write(bytes)
        zos.closeEntry()
      }
    }
  }
}

// Sources: every .kt/.java under src/main/java and stubs/android but those build.excludes names.
def base = project.basedir.toPath()
// A pattern starting with ! takes matching files back in.
def patterns = (project.properties['build.excludes'] ?: '').split(/\s+/).findAll { it }
def matcher = { String glob -> java.nio.file.FileSystems.default.getPathMatcher('glob:' + glob) }
def excludes = patterns.findAll { !it.startsWith('!') }.collect { matcher(it) }
def keeps = patterns.findAll { it.startsWith('!') }.collect { matcher(it.substring(1)) }
def roots = [new File(project.basedir, 'src/main/java'), new File(project.basedir, 'stubs/android')]
def sources = []
roots.findAll { it.isDirectory() }.each { root ->
  root.eachFileRecurse { f ->
    if (!(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
    def rel = base.relativize(f.toPath())
    if (excludes.any { it.matches(rel) } && !keeps.any { it.matches(rel) }) return
    sources << f.absolutePath
  }
}
def compileRoots = project.compileSourceRoots
compileRoots.clear()
compileRoots.addAll(sources.sort())
