package com.example.rootinjector

import android.util.Log

object RootUtils {
    private val TAG = "RootUtils"

    /**
     * 通过 su 以 Root 身份执行命令
     * @param command 要执行的 shell 命令
     * @return 命令输出的所有行（stderr 合并到输出中）；失败时记录日志并返回已读到的行
     */
    fun executeRootCommand(command: String): List<String> {
        val lines = mutableListOf<String>()
        try {
            val process = ProcessBuilder("su").redirectErrorStream(true).start()
            process.outputStream.bufferedWriter().use { it.write("$command\nexit\n") }
            process.inputStream.bufferedReader().useLines { lines.addAll(it) }
            val exitCode = process.waitFor()
            if (exitCode != 0) {
                Log.w(TAG, "命令退出码 $exitCode: $command")
            }
        } catch (e: Exception) {
            Log.e(TAG, "执行 Root 命令失败: $command", e)
        }
        return lines
    }

    /**
     * 检查是否有 Root 权限（Root shell 以 uid 0 运行）
     */
    fun checkRootAccess(): Boolean {
        return executeRootCommand("id").any { it.contains("uid=0") }
    }

    /**
     * 使用 Root 列出目录内容（ls -la）
     */
    fun listDirectory(path: String): List<String> {
        return executeRootCommand("ls -la \"$path\"")
    }

    /**
     * 使用 Root 列出目录结构，每个目录一行，名称后加 "/"，每深一级缩进两个空格
     * @param path 要遍历的目录
     * @param maxDepth 最大遍历深度
     */
    fun listDirectoryFormatted(path: String, maxDepth: Int): List<String> {
        val root = path.trimEnd('/')
        return executeRootCommand("find \"$root\" -mindepth 1 -maxdepth $maxDepth -type d")
            .filter { it.startsWith("$root/") }
            .map { line ->
                val relative = line.removePrefix("$root/")
                "  ".repeat(relative.count { it == '/' }) + relative.substringAfterLast("/") + "/"
            }
    }
}
