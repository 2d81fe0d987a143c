// Android build step that Maven lacks, run at generate-sources: resolves android-deps.lock flat (each
// entry with its own type, nothing transitive), puts each AAR's jars on the class path, and links all
// resources with Debian's aapt2 into R.java and a resource package for Robolectric.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def run(List command) {
    def process = new ProcessBuilder(command*.toString()).inheritIO().start()
    if (process.waitFor() != 0) throw new IllegalStateException("Failed: ${command.join(' ')}")
}

def unzip(File zip, File dir) {
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def file = new File(dir, e.name)
            file.parentFile.mkdirs()
            file.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def base = project.basedir
def out = new File(project.build.directory, 'android')
def entries = new File(base, 'android-deps.lock').readLines().findAll { it && !it.startsWith('#') }*.split(':')
def requests = entries.collect {
    new ArtifactRequest(new DefaultArtifact(it[0], it[1], it[3], it[2]), project.remoteProjectRepositories, null)
}
def resolved = session.container.lookup(RepositorySystem).resolveArtifacts(session.repositorySession, requests)
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def resZips = []
def packages = []
def classpath = []
entries.eachWithIndex { entry, i ->
    def file = resolved[i].artifact.file
    def jars = [file]
    if (entry[3] == 'aar') {
        def dir = new File(out, "aar/${entry[1]}-${entry[2]}")
        if (!dir.exists()) unzip(file, dir)
        jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
        def rTxt = new File(dir, 'R.txt')
        if (rTxt.exists() && rTxt.length() > 0) {
            packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        }
        def res = new File(dir, 'res')
        if (res.exists()) {
            def zip = new File(out, "res/${entry[1]}.zip")
            zip.parentFile.mkdirs()
            if (!zip.exists()) run(['aapt2', 'compile', '--dir', res, '-o', zip])
            resZips << zip
        }
    }
    jars.each { jar ->
        def classifier = jar == file || jar.name == 'classes.jar' ? null : jar.name
        def artifact = new MavenArtifact(entry[0], entry[1], entry[2], entry.size() > 4 ? entry[4] : 'compile', 'jar', classifier, handler)
        artifact.file = jar
        classpath << artifact
    }
}
// Maven filters each mojo's view of the project's artifacts from the resolved set, so they join that set,
// unless Maven resolved the same one already.
def resolvedIds = project.@resolvedArtifacts*.dependencyConflictId
project.resolvedArtifacts = new LinkedHashSet(project.@resolvedArtifacts + classpath.findAll { !(it.dependencyConflictId in resolvedIds) })

// androidx.core needs android:attr/lStar (API 31), which Debian's framework-res (API 29) lacks.
def lStar = new File(out, 'lstar')
new File(lStar, 'res/values').mkdirs()
new File(lStar, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(lStar, 'res/values/attrs.xml').text =
    '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>'
run(['aapt', 'package', '-f', '-x', '-M', new File(lStar, 'AndroidManifest.xml'), '-S', new File(lStar, 'res'),
     '-F', new File(lStar, 'lstar.apk')])

def appZip = new File(out, 'res/app.zip')
run(['aapt2', 'compile', '--dir', new File(base, 'src/main/res'), '-o', appZip])
def gen = new File(project.build.directory, 'generated-sources/r')
def apk = new File(out, 'resources.ap_')
run(['aapt2', 'link', '-o', apk, '-I', '/usr/share/android-framework-res/framework-res.apk',
     '-I', new File(lStar, 'lstar.apk'), '--manifest', new File(base, 'src/main/AndroidManifest.xml'),
     '--java', gen, '--auto-add-overlay', '--extra-packages', packages.join(':')] +
    resZips.collectMany { ['-R', it] } + ['-R', appZip])
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\n"
