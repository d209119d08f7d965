package com.teldafen.analysis

import com.android.build.api.transform.Context
import com.android.build.api.transform.Format
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * The example host: does the part of Gradle and of the Android plugin's transform pipeline that
 * cannot run here. Arguments: an Android project folder, then class folders and jars.
 */
fun main(args: Array<String>) {
    // Any failure, including a missing folder argument, becomes exit code 1 after its stack trace.
    val failure = runCatching {
        val project = evaluate(File(args[0]))
        transform(project, args.drop(1).map { File(it).absoluteFile })
        // Runs the task named by dependenciesTask together with its finalizer chain.
        run(project.tasks.getByName(project.extensions.getByType(PackageAnalysisExtension::class.java).dependenciesTask))
    }.exceptionOrNull()
    failure?.printStackTrace()
    exitProcess(if (failure == null) 0 else 1) // Gradle's own threads would keep the JVM alive
}

/** Evaluates the project's own build.gradle, with an empty SDK folder for the Android plugin. */
fun evaluate(projectDir: File): Project {
    // Set before the project is built and evaluated, so the Android plugin finds an SDK folder.
    System.setProperty("android.home", File(projectDir, "build/sdk").apply { mkdirs() }.absolutePath)
    // The Gradle user home is kept inside the project's build folder.
    val project = ProjectBuilder.builder().withProjectDir(projectDir.absoluteFile)
        .withGradleUserHomeDir(File(projectDir, "build/gradleHome").absoluteFile).build()
    (project as ProjectInternal).evaluate()
    return project
}

/** Calls every transform registered on the android extension with the inputs, as variant release. */
fun transform(project: Project, inputs: List<File>) {
    // Each transform works in its own folder, wiped first, so inputs of an earlier run are not
    // mixed in.
    project.extensions.getByType(AppExtension::class.java).transforms.forEach { t ->
        val dir = File(project.buildDir, "intermediates/transforms/${t.name}/release").apply { deleteRecursively() }
        // the inputs are laid out as the Android plugin hands a stream from one transform to the next
        val given = IntermediateFolderUtils(File(dir, "in"), t.inputTypes, t.scopes, false)
        inputs.forEach {
            val format = if (it.isDirectory) Format.DIRECTORY else Format.JAR
            it.copyRecursively(given.getContentLocation(it.name, t.inputTypes, t.scopes, format), true)
        }
        // Built by reflection through its first declared constructor, which is made accessible
        // first.
        val outputs = Class.forName("com.android.build.gradle.internal.pipeline.TransformOutputProviderImpl")
            .declaredConstructors[0].apply { isAccessible = true }
            .newInstance(IntermediateFolderUtils(File(dir, "out"), t.outputTypes, t.scopes, false))
        val context = object : Context {
            override fun getLogging() = project.logging
            override fun getTemporaryDir() = File(dir, "tmp").apply { mkdirs() }
            override fun getPath() = ":transform${t.name}Release"
            override fun getProjectName() = project.name
            override fun getVariantName() = "release"
            override fun getWorkerExecutor() = null
        }
        // The folder is read as non-incremental input.
        t.transform(TransformInvocationBuilder(context).addInputs(listOf(given.computeNonIncrementalInputFromFolder()))
            .addOutputProvider(outputs as TransformOutputProvider).build())
    }
}

/** Makes the folders of a task's outputs and runs its actions in order, then its finalizers depth-first. */
fun run(task: Task) {
    println("> Task ${task.path}")
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    task.actions.forEach { it.execute(task) }
    // A task finalized from two places runs once per place; nothing tracks what already ran.
    task.finalizedBy.getDependencies(task).forEach { run(it) }
}
