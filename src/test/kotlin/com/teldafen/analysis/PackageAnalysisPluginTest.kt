/*
 * Builds one shared Android project in a temporary folder, then runs the transform and the
 * assembleRelease chain once. Each test inspects the results of that run: finalizer wiring,
 * transform copies and JSON, the zip, findSoTask output, and the form posts caught by a local HTTP
 * server. Some tests change extension fields and run single tasks again. Those tests restore the
 * fields afterwards because every test shares the same project.
 */
package com.teldafen.analysis

import com.android.build.gradle.AppExtension
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Drives the plugin through the example host's own steps: evaluate, transform, run. */
class PackageAnalysisPluginTest {

    companion object {
        @ClassRule @JvmField val tmp = TemporaryFolder()
        /**
         * Each POST body is appended in arrival order, so first() is the post from the shared
         * build and last() is the latest rerun.
         */
        private val received = mutableListOf<String>()
        /**
         * Port 0 lets the system pick a free port, which is read back when the host setting is
         * built.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        private lateinit var project: Project
        private lateinit var printed: String

        /**
         * Each call gets a new folder and an evaluated project. The gai text is placed inside the
         * GAI block, so one string can set several fields separated by semicolons.
         */
        fun project(gai: String): Project {
            val dir = tmp.newFolder()
            File(dir, "build.gradle").writeText("""
                apply plugin: 'com.android.application'
                apply plugin: 'com.teldafen.analysis'
                android { compileSdkVersion 30 }
                GAI { $gai }
            """.trimIndent())
            return evaluate(dir)
        }

        fun zip(file: File, vararg entries: String) = file.apply {
            parentFile.mkdirs()
            // Every entry holds the single byte 42, which is why findSoTask reports 1 bytes for
            // the .so entry.
            ZipOutputStream(outputStream()).use { out -> entries.forEach { out.putNextEntry(ZipEntry(it)); out.write(42) } }
        }

        fun printed(block: () -> Unit): String {
            val out = System.out
            val buffer = ByteArrayOutputStream()
            System.setOut(PrintStream(buffer, true))
            // Output is captured only while block runs, and finally restores the real stream even
            // if block throws.
            try { block() } finally { System.setOut(out) }
            return buffer.toString()
        }

        val extension get() = project.extensions.getByType(PackageAnalysisExtension::class.java)

        fun task(name: String) = project.tasks.getByName(name)

        /**
         * Only names are compared, as a set, so the order of finalizers does not matter.
         */
        fun finalizers(project: Project, name: String) =
            project.tasks.getByName(name).finalizedBy.getDependencies(null).map { it.name }.toSet()

        @BeforeClass @JvmStatic fun build() {
            server.createContext("/post/analysis") {
                // ISO-8859-1 keeps one char per byte, so zipped binary parts can still be searched
                // with contains. The -1 length sends an empty response body.
                received += String(it.requestBody.readBytes(), Charsets.ISO_8859_1)
                it.sendResponseHeaders(200, -1)
                it.close()
            }
            server.start()
            // targetDir escapes the dollar sign so that Gradle, not Kotlin, expands projectDir.
            // onlyJenkins = false lets the chain be wired even when BUILD_NUMBER is unset.
            project = project("host = '127.0.0.1:${server.address.port}'; rootDirPath = '/data/build'; onlyJenkins = false; targetDir = \"${'$'}projectDir/zips\"")
            // The business JSON must exist before the chain runs, because the zip test expects to
            // find it.
            File(project.projectDir, "analysisDoc/business.json").apply { parentFile.mkdirs() }.writeText("{}")
            val classes = File(tmp.newFolder(), "classes").apply { File(this, "com/x/A.class").apply { parentFile.mkdirs() }.writeText("A") }
            // The readme entry checks that only .class entries reach the class list.
            val jar = zip(File(tmp.root, "lib.jar"), "p/B.class", "p/readme.txt")
            // The APK is placed under debug, the folder findSoTask searches as this project is
            // configured.
            zip(File(project.buildDir, "outputs/apk/debug/app.apk"), "lib/arm64-v8a/libfoo.so", "classes.dex")
            // One capture covers the whole build, so findSoTask's lines from the assembleRelease
            // chain stay available to later tests.
            printed = printed {
                transform(project, listOf(classes, jar))
                run(task("assembleRelease"))
            }
        }

        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }

    @Test fun wiresTheChainOnlyWhenEnabledAndOnJenkinsOrNotOnlyJenkins() {
        assertEquals(setOf("collectClassMapsJson", "findSoTask"), finalizers(project, "assembleRelease"))
        assertEquals(setOf("collectAnalysisBusinessJson"), finalizers(project, "collectClassMapsJson"))
        assertEquals(setOf("zipResourcesJson"), finalizers(project, "collectAnalysisBusinessJson"))
        assertEquals(setOf("pushAnalysisTask"), finalizers(project, "zipResourcesJson"))
        assertEquals(emptySet<String>(), finalizers(project("enable = false; onlyJenkins = false"), "assembleRelease"))
        // With default settings the chain is wired only when BUILD_NUMBER is set, so this
        // assertion holds both with and without that variable.
        assertEquals(System.getenv("BUILD_NUMBER") != null, finalizers(project(""), "assembleRelease").isNotEmpty())
        // Disabling push removes only the last link, the one after zipResourcesJson.
        assertEquals(emptySet<String>(), finalizers(project("enablePush = false; onlyJenkins = false"), "zipResourcesJson"))
    }

    @Test fun transformPassesInputsThroughAndListsTheirClasses() {
        val out = File(project.buildDir, "intermediates/transforms/PackageAnalysisTransform/release/out")
        assertEquals(listOf("A"), out.walk().filter { it.name == "A.class" }.map { it.readText() }.toList())
        // The provider chooses the jar's output name, so any jar holding p/B.class is counted, and
        // exactly one must exist.
        assertEquals(1, out.walk().count { it.name.endsWith(".jar") && ZipFile(it).use { zip -> zip.getEntry("p/B.class") != null } })
        val json = File(project.buildDir, "outputs/analysis/release.json").readText().replace(Regex("\\s"), "")
        // Whitespace is stripped before comparing. The jar comes before the folder because
        // transform walks jarInputs first within each input.
        assertEquals("""{"lib.jar":["p.B"],"classes":["com.x.A"]}""", json)
        val transform = project.extensions.getByType(AppExtension::class.java).transforms.single()
        // Setting the field and then reading isIncremental shows that the value is read live; the
        // field is reset to false afterwards for the other tests.
        extension.incremental = true
        assertTrue(transform.isIncremental)
        extension.incremental = false
    }

    @Test fun zipHoldsClassMapsAndBusinessJson() {
        val entries = ZipFile(File(project.projectDir, "zips/analysis.zip")).use { zip -> zip.entries().toList().map { it.name } }
        assertTrue(entries.containsAll(listOf("analysis/release.json", "analysisDoc/business.json")))
    }

    @Test fun findSoReportsTheSoEntriesOfTheChosenVariantOnly() {
        assertTrue(printed.contains("lib/arm64-v8a/libfoo.so 1 bytes"))
        assertFalse(printed.contains("classes.dex"))
        // Each change is undone afterwards because later tests share the extension.
        extension.findSoEnable = false
        val off = printed { run(task("findSoTask")) }
        assertTrue(off.contains("findSoEnable is false") && !off.contains("libfoo.so"))
        extension.findSoEnable = true
        extension.findSoVariantName = "release"
        // The release variant has no APK folder here, so the task reports that none was found.
        assertTrue(printed { run(task("findSoTask")) }.contains("no apk in"))
        extension.findSoVariantName = "debug"
    }

    @Test fun pushPostsTheFormAndInLocalModeTheApkAndZip() {
        val form = received.first()
        // Content-Length 12 fits /data/build/, so the pushed rootDirPath ends with a slash even
        // though the setting had none.
        assertTrue(form.contains("name=\"rootDirPath\"\r\nContent-Length: 12\r\n\r\n/data/build/\r\n"))
        assertTrue(form.contains("name=\"isLocalAnalysis\"\r\nContent-Length: 5\r\n\r\nfalse\r\n"))
        // Without local analysis, no file part is sent.
        assertFalse(form.contains("name=\"file\""))
        extension.isLocalAnalysis = true
        extension.localApkFile = File(project.buildDir, "outputs/apk/debug/app.apk").path
        // Only pushAnalysisTask runs again, which adds one more request to the end of received.
        run(task("pushAnalysisTask"))
        extension.isLocalAnalysis = false
        val local = received.last()
        assertTrue(local.contains("name=\"file\"; filename=\"\""))
        assertTrue(local.contains("name=\"analysisFile\"; filename=\"analysis.zip\""))
        // The .so entry name from the APK and the business.json name from the zip both appear in
        // the body, showing that both archives were uploaded.
        assertTrue(local.contains("lib/arm64-v8a/libfoo.so") && local.contains("analysisDoc/business.json"))
    }
}
