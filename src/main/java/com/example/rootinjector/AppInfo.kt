package com.example.rootinjector

/**
 * 已安装应用的信息（由 ApplicationInfo 构造）
 */
data class AppInfo(
    val appName: String,
    val packageName: String,
    val dataDir: String,
    val sourceDir: String
)
