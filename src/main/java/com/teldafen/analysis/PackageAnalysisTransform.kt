/*
 * Each jar and class folder reaching transform is copied to the output location the provider gives
 * for its name, content types and scopes. Its class names are gathered into one insertion-ordered
 * map keyed by input name. That map is written as pretty-printed JSON only after every input has
 * been handled.
 */
package com.teldafen.analysis

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import groovy.json.JsonOutput
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Passes every class input through unchanged and records the classes of each input in
 * build/outputs/analysis/<variant>.json. The extension is read when the transform runs.
 */
class PackageAnalysisTransform(
    private val project: Project,
    private val extension: PackageAnalysisExtension,
    androidPlugin: Plugin<*>?
) : Transform() {

    override fun getName() = "PackageAnalysisTransform"

    override fun getInputTypes(): Set<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    /**
     * Read on each call, so a change to extension.incremental made after setup still takes effect.
     */
    override fun isIncremental() = extension.incremental

    override fun transform(invocation: TransformInvocation) {
        val outputs = invocation.outputProvider
        // A full run starts from empty outputs, so copies left by an earlier run cannot survive
        // it.
        if (!invocation.isIncremental) {
            outputs.deleteAll()
        }
        val classMaps = LinkedHashMap<String, List<String>>()
        invocation.inputs.forEach { input ->
            input.jarInputs.forEach { jar ->
                val dest = outputs.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                // A removed jar has its copy deleted and gets no map entry, so the JSON lists only
                // jars that are still present.
                if (jar.status == Status.REMOVED) {
                    dest.delete()
                } else {
                    jar.file.copyTo(dest, true)
                    // Entry names such as p/B.class become p.B, and non-class entries such as
                    // p/readme.txt are dropped. Zip entries always use '/', so this conversion
                    // does not depend on the platform. Inputs that share a name overwrite each
                    // other's map entry.
                    classMaps[jar.name] = ZipFile(jar.file).use { zip ->
                        zip.entries().toList().map { it.name }.filter { it.endsWith(".class") }
                            .map { it.removeSuffix(".class").replace('/', '.') }
                    }
                }
            }
            input.directoryInputs.forEach { dir ->
                val dest = outputs.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                // Folders have no status check here. The whole folder is copied again on every
                // run, after the old copy is cleared so that deleted classes disappear.
                dest.deleteRecursively()
                dir.file.copyRecursively(dest, true)
                // Paths are taken relative to the folder, so classes/com/x/A.class becomes
                // com.x.A; unlike jars, this uses the platform separator.
                classMaps[dir.name] = dir.file.walk().filter { it.isFile && it.name.endsWith(".class") }
                    .map { it.relativeTo(dir.file).path.removeSuffix(".class").replace(File.separatorChar, '.') }
                    .toList()
            }
        }
        // There is one file per variant, so a later run of the same variant replaces it.
        val json = File(project.buildDir, "outputs/analysis/${invocation.context.variantName}.json")
        json.parentFile.mkdirs()
        json.writeText(JsonOutput.prettyPrint(JsonOutput.toJson(classMaps)))
        BeautyLog.dog("$name: ${classMaps.size} inputs recorded in $json")
    }
}
