/*
 * Holds the package-analysis settings that a build script can set, as a Gradle extension object
 * whose fields start with defaults. Several defaults are read from environment variables once,
 * when the object is built. The rootDirPath getter adds a trailing slash on every read. toString
 * lists every field on its own line for build-log output.
 */
package com.teldafen.analysis

import java.io.File

import org.gradle.api.Project

/**
 * Open, with the Project as its only constructor argument, so that Gradle's extensions.create can
 * build it and hand the project in.
 */
open class PackageAnalysisExtension(val project: Project) {
    //上传目标地址
    var host: String = "203.0.113.30:8080"

    // 本地文件上传的文件路径
    var localApkFile = ""

    var isLocalAnalysis: Boolean = false // 是否是本地分析

    var channel: String = "other" //当前 Apk 的渠道号
    var versionName: String = "" // 当前 Apk 的版本号
    var apkName: String = ""//打包好的 apk 文件名词
    var confuse = true //是否混淆的apk
    var apkFileDirPath: String = "" // apk 文件所在目录
    var mappingDirPath: String = "" // mapping 文件所在目录
    var zipFileDirPath: String = "" // 用于压缩关键文件的目标路径
    /**
     * Worked out once, at construction, from the project directory; it gives "<projectDir>/target"
     * with the platform separator.
     */
    var targetDir: String = "${project.projectDir}${File.separator}target"
    /**
     * When BUILD_VERSION_PATH is unset, this holds the literal text "null", not a Kotlin null.
     */
    var rootDirPath: String = System.getenv("BUILD_VERSION_PATH") ?: "null"
        get() {
            // The getter leaves "null" as it is and adds a slash only when one is missing. For
            // example, "/builds/v1" reads as "/builds/v1/", while a stored "/builds/v1/" comes
            // back unchanged.
            if (field != "null" && !field.endsWith("/")) {
                return "$field/"
            }
            return field
        } // 加载所有文件的根路径
    var enable: Boolean = true // 总开关
    var enablePush: Boolean = true  // 上传 Apk Task 总开关 false 不上传 true 上传

    /**
     * Defaults to the root project's directory, not this module's directory.
     */
    var businessJsonTargetDir: String =
        project.rootDir.path // business.json 文件路径 默认是根工程目录
    var incremental: Boolean = false //是否是增量
    var dependenciesTask = "assembleRelease" //Task名称
    var onlyJenkins: Boolean = true // 是否只能是 jenkins 触发的构建
    var branchName: String = System.getenv("BUILD_OBJ") ?: ""
    var buildTrigger: String = System.getenv("BUILD_TRIGGER") ?: "" //是 jenkins 还是本地?
    /**
     * Falls back to "0" when BUILD_NUMBER is unset.
     */
    var buildNumber: String = System.getenv("BUILD_NUMBER") ?: "0" // 本次构建标识

    var findSoVariantName: String = "debug"//找到这个变体的apk so文件
    var findSoEnable: Boolean = true //是否开启寻找Apk so 功能

    /**
     * Reads rootDirPath through its getter, so the printed value carries the added slash.
     * versionName is printed under the label "version".
     */
    override fun toString(): String {
        return "{\n " +
                "host: $host,\n " +
                "localApkFile: $localApkFile, \n " +
                "channel: $channel, \n " +
                "version: $versionName, \n " +
                "apkName: $apkName, \n " +
                "confuse: $confuse, \n " +
                "apkFileDirPath: $apkFileDirPath, \n " +
                "mappingDirPath: $mappingDirPath, \n " +
                "zipFileDirPath: $zipFileDirPath, \n " +
                "enable: $enable, \n " +
                "enablePush: $enablePush, \n " +
                "targetDir: $targetDir, \n " +
                "businessJsonTargetDir: $businessJsonTargetDir, \n " +
                "incremental: $incremental, \n " +
                "dependenciesTask: $dependenciesTask, \n " +
                "onlyJenkins: $onlyJenkins, \n " +
                "branchName: $branchName, \n " +
                "buildTrigger: $buildTrigger, \n " +
                "buildNumber: $buildNumber, \n " +
                "rootDirPath: $rootDirPath, \n " +
                "findSoVariantName: $findSoVariantName, \n " +
                "findSoEnable: $findSoEnable, \n " +
                "isLocalAnalysis: $isLocalAnalysis, \n}"
    }
}
