/*
 * Gradle plugin entry point. During apply it creates the "GAI" settings extension and registers a
 * transform with the Android app extension. Task setup waits until afterEvaluate, after the build
 * script has filled in the extension.
 */
package com.teldafen.analysis

import com.android.build.gradle.AppExtension
import com.teldafen.analysis.tasks.AnalysisTask

import org.gradle.api.Plugin
import org.gradle.api.Project

class PackageAnalysisPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        System.out.println(":PackageAnalysisPlugin")
        System.out.println(project)
        val analysisExtension = project.extensions.create("GAI", PackageAnalysisExtension::class.java, project)
        //添加一个Transform
        val androidPlugin = project.plugins.findPlugin("com.android.application")
        val transform = PackageAnalysisTransform(project, analysisExtension, androidPlugin)
        // getByType throws if no AppExtension exists, so the Android application plugin must
        // already be applied.
        val android = project.extensions.getByType(AppExtension::class.java)
        android.registerTransform(transform)
        // Deferred so that AnalysisTask sees the values the build script assigned, not the
        // defaults.
        project.afterEvaluate {
            System.out.println()
            System.out.println("===================================PackageAnalysisPlugin===============begin==================")
            System.out.println()
            AnalysisTask(project, analysisExtension).loadTask()
            System.out.println()
            System.out.println("===================================PackageAnalysisPlugin===============end==================")
            System.out.println()
        }

    }
}
