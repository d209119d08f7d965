/*
 * Registers a task with a single action that lists the .so entries inside each APK of one
 * variant's output folder. The extension's switch and variant name are read only when the action
 * runs, so changing them after configuration still affects the next run.
 */
package com.teldafen.analysis.tasks

import com.teldafen.analysis.BeautyLog
import com.teldafen.analysis.PackageAnalysisExtension
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.Project
import org.gradle.api.Task

/**
 * The task findSoTask: prints every .so entry, with its size, of the APKs of findSoVariantName.
 */
class FindSoTask(
    private val project: Project,
    private val extension: PackageAnalysisExtension
) {

    val task: Task = project.task("findSoTask").doLast {
        BeautyLog.log("findSoTask", true)
        val apkDir = File(project.buildDir, "outputs/apk/${extension.findSoVariantName}")
        // listFiles returns null for a missing folder, and orEmpty turns that into an empty array.
        // A variant without an APK folder therefore ends in the no-apk message instead of failing.
        val apks = apkDir.listFiles { file -> file.name.endsWith(".apk") }.orEmpty()
        // The disabled switch is checked first, so it is reported even when no APK exists; the
        // banners are printed in every case.
        when {
            !extension.findSoEnable -> BeautyLog.dog("findSoEnable is false, no .so search")
            apks.isEmpty() -> BeautyLog.dog("no apk in $apkDir")
            else -> apks.forEach { apk ->
                BeautyLog.dog(apk.name)
                ZipFile(apk).use { zip ->
                    zip.entries().toList().filter { it.name.endsWith(".so") }
                        .forEach { BeautyLog.dog("${it.name} ${it.size} bytes") }
                }
            }
        }
        BeautyLog.log("findSoTask", false)
    }
}
