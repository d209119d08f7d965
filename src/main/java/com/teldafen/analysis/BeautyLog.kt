/*
 * Prints build progress to standard output, either as begin and end banners around a task or as
 * single arrow-prefixed lines.
 */
package com.teldafen.analysis

object BeautyLog {

    // 一个任务开始或结束的横幅
    fun log(tag: String, start: Boolean) {
        println("=================== $tag ${if (start) "begin" else "end"} ===================")
    }

    // 一行消息
    fun dog(msg: String) {
        println("==> $msg")
    }
}
