/*
 * Builds a chain of Gradle tasks that runs after a configured task finishes: it gathers analysis
 * JSON files into a target folder, zips them, and can post build details to a server. The
 * constructor creates the three copy and zip tasks and a plain push task. initTask gives them
 * their sources, patterns and actions, and loadTask links them with finalizedBy so they run as
 * copy class maps, copy business docs, zip, then push. The mutable startTime is shared by these
 * actions: the first copy sets it, the zip reads it, and the push resets it.
 */
package com.teldafen.analysis.tasks

import com.teldafen.analysis.BeautyLog
import com.teldafen.analysis.PackageAnalysisExtension
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Zip

class AnalysisTask(
    private val project: Project,
    private val extension: PackageAnalysisExtension
) {

    /**
     * Nanosecond start mark shared by several task actions, so each elapsed time depends on which
     * action last wrote it.
     */
    private var startTime: Long = 0
    private val findSoTask: FindSoTask = FindSoTask(project, extension)
    private val pushAnalysisTask: Task
    private val collectClassMapsJson: Copy
    private val collectAnalysisBusinessJson: Copy
    private val zipResourcesJson: Zip

    /**
     * True whenever the BUILD_NUMBER environment variable exists, whatever its value.
     */
    private val isJenkins get() = System.getenv()["BUILD_NUMBER"] != null

    /**
     * Tasks are created as soon as this object is built, so their names exist in the project even
     * if loadTask never configures or links them.
     */
    init {
        pushAnalysisTask = project.task("pushAnalysisTask")
        collectClassMapsJson = project.tasks.create("collectClassMapsJson", Copy::class.java)
        collectAnalysisBusinessJson = project.tasks.create("collectAnalysisBusinessJson", Copy::class.java)
        zipResourcesJson = project.tasks.create("zipResourcesJson", Zip::class.java)
    }

    private fun initTask() {
        pushAnalysisTask.doLast(object : Action<Task> {
            override fun execute(task: Task) {
                BeautyLog.log("pushAnalysisTask request start", true)
                startTime = System.nanoTime()
                try {
                    println("AnalysisTask# $extension")
                    // An empty trigger falls back to BUILD_USER_ID, or stays empty when that
                    // variable is unset.
                    if (extension.buildTrigger == "") {
                        extension.buildTrigger = System.getenv()["BUILD_USER_ID"] ?: ""
                    }
                    println("buildTrigger: ${extension.buildTrigger}")
                    val multipartBodyBuilder = MultipartBody.Builder()
                    multipartBodyBuilder.setType(MultipartBody.FORM)
                        .addFormDataPart("channelName", extension.channel)
                        .addFormDataPart("apkName", extension.apkName)
                        .addFormDataPart("apkVersion", extension.versionName)
                        .addFormDataPart("rootDirPath", extension.rootDirPath)
                        .addFormDataPart("buildNumber", extension.buildNumber)
                        .addFormDataPart("buildTrigger", extension.buildTrigger)
                        .addFormDataPart("branchName", extension.branchName)
                        .addFormDataPart("isConfuse", extension.confuse.toString())
                        .addFormDataPart("zipFileDirPath", extension.zipFileDirPath)
                        .addFormDataPart("mappingDirPath", extension.mappingDirPath)
                        .addFormDataPart("apkFileDirPath", extension.apkFileDirPath)
                    // Remote analysis sends only the flag "false". Local analysis also uploads the
                    // APK and the zip made by zipResourcesJson.
                    if (!extension.isLocalAnalysis) {
                        multipartBodyBuilder.addFormDataPart("isLocalAnalysis", extension.isLocalAnalysis.toString())
                    } else {
                        println("===== analysisLocalApkFile = ${extension.localApkFile}")
                        val file = File(extension.localApkFile)
                        val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
                        // The archive exists by now because the push task runs only as a finalizer
                        // of zipResourcesJson.
                        val analysisRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), zipResourcesJson.archiveFile.get().asFile)
                        multipartBodyBuilder.addFormDataPart("file", extension.apkName, requestBody)
                            .addFormDataPart("analysisFile", "analysis.zip", analysisRequestBody)
                            .addFormDataPart("isLocalAnalysis", extension.isLocalAnalysis.toString())
                    }
                    // Starts from the configured host. The fetch below may replace it, and any
                    // failure there keeps this value.
                    var host = extension.host
                    // A remote "host=..." file may override the configured host
                    try {
                        val client = OkHttpClient()
                        val urlStr = "https://scripts.example/raw/host.txt"
                        println("host url: $urlStr")
                        val request = Request.Builder().url(urlStr).get()
                            .build()
                        val response = client.newCall(request).execute()
                        val resStr = response.body()?.string()
                        println("resStr: $resStr")
                        resStr?.apply {
                            if (startsWith("host=")) {
                                val tempHost = replace("host=", "").trim()
                                if (tempHost.isNotEmpty()) {
                                    host = tempHost
                                }
                            }
                        }
                        response.close()
                    } catch (ex: Exception) {
                        println("Catching the exception")
                        ex.printStackTrace()
                    }
                    // A failed post is only printed, so the build carries on and the timing log
                    // below still runs.
                    try {
                        val client = OkHttpClient()
                        val urlStr = "http://${host}/post/analysis"
                        println("url: $urlStr")
                        val request = Request.Builder().url(urlStr)
                            .post(multipartBodyBuilder.build())
                            .build()
                        val response = client.newCall(request).execute()
                        val resStr = response.body()?.string()
                        println("resStr: $resStr")
                        response.close()
                    } catch (ex: Exception) {
                        println("Catching the exception")
                        ex.printStackTrace()
                    }
                    // Dividing nanoseconds by 1e6 gives milliseconds. For example, 2,500,000 ns
                    // logs as 2.5 ms.
                    val timeSum = System.nanoTime() - startTime
                    BeautyLog.dog("pushAnalysisTask request 耗时: ${timeSum / 1e6f} ms")
                    BeautyLog.log("pushAnalysisTask", false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        collectClassMapsJson.description = "Copies ClassMapsJson to the target directory"
        // Paths are resolved against the project directory. The matched files keep their relative
        // path and land in target/analysis.
        collectClassMapsJson.from("build/outputs")
        collectClassMapsJson.include("analysis/*.json")
        collectClassMapsJson.into("target")
        collectClassMapsJson.doLast(initTaskCopyLastAction())
        // Timing for the copy, zip chain begins here. The zip task's final action reads this mark.
        collectClassMapsJson.doFirst(object : Action<Task> {
            override fun execute(task: Task) {
                BeautyLog.log(TAG, true)
                startTime = System.nanoTime()
            }
        })


        // The business docs land in target/analysisDoc, beside the class maps copied before them.
        collectAnalysisBusinessJson.description = "Copies AnalysisBusinessJson to the target ${extension.businessJsonTargetDir}"
        collectAnalysisBusinessJson.from(extension.businessJsonTargetDir)
        collectAnalysisBusinessJson.include("analysisDoc/*.json")
        collectAnalysisBusinessJson.into("target")
        collectAnalysisBusinessJson.doLast(initTaskBusinessLastAction())

        val targetDir = File(extension.targetDir)

        // Zips both JSON folders from the project's target directory into analysis.zip inside
        // extension.targetDir. Local-analysis pushes upload this file.
        zipResourcesJson.apply {
            description = "zip ResourcesJson to the target directory"
            from("${project.projectDir}${File.separator}target")
            include("analysis/*.json", "analysisDoc/*.json")
            archiveName = "analysis.zip"
            destinationDir = targetDir
            doLast(object : Action<Task> {
                override fun execute(task: Task) {
                    // Prints what was collected, going only one level into subfolders.
                    project.file("target").listFiles()?.forEach { file ->
                        println(file.absolutePath)
                        if (file.isDirectory) {
                            file.listFiles()?.forEach { subFile ->
                                println(subFile.absolutePath)
                            }
                        }
                    }
                    val timeSum = System.nanoTime() - startTime
                    BeautyLog.dog("collect data AnalysisTask 耗时: ${timeSum / 1e6f} ms")
                    BeautyLog.log(TAG, false)
                }
            })
        }
    }

    // Final actions of the copy tasks; they capture no state
    private fun initTaskCopyLastAction(): Action<Task> = Action<Task> { }

    private fun initTaskBusinessLastAction(): Action<Task> = Action<Task> { }

    /**
     * Links the chain only when a task whose name matches dependenciesTask exists at the time of
     * the call. Task names are unique, so initTask runs at most once per call.
     */
    fun loadTask() {
        project.tasks.forEach { task ->
            if (task.name == extension.dependenciesTask) {
                println("${extension.dependenciesTask} be finalizedBy, enable is ${extension.enable}")
                // Runs when the extension is enabled and is either not restricted to Jenkins or
                // the build runs where BUILD_NUMBER is set.
                if (extension.enable && (!extension.onlyJenkins || isJenkins)) {
                    initTask()
                    // Both the copy chain and findSoTask's task follow the dependency task, so
                    // they run even when that task fails.
                    task.finalizedBy(collectClassMapsJson)
                    task.finalizedBy(findSoTask.task)
                    collectClassMapsJson.finalizedBy(collectAnalysisBusinessJson)
                    collectAnalysisBusinessJson.finalizedBy(zipResourcesJson)
                    // Without enablePush, the chain stops after the zip and nothing is sent.
                    if (extension.enablePush) {
                        zipResourcesJson.finalizedBy(pushAnalysisTask)
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "AnalysisTask"
    }
}
