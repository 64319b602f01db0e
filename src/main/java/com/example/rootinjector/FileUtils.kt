/*
 * Builds human-readable reports about an installed app's storage and locates its game directory
 * under `mod_fgcq`. Each report fills a list of lines in a fixed order. `hasRoot` from
 * `RootUtils.checkRootAccess()` picks between root shell commands and plain `File` access.
 * `checkGameDirectory` walks a chain of directory checks and fills a `GameDirCheckResult`,
 * stopping at the first failed check. The object holds no state between calls except the log tag.
 */
package com.example.rootinjector

import android.util.Log
import java.io.File

/**
 * Stateless singleton, so every method can be called from anywhere in any order; results depend
 * only on the arguments and the file system.
 */
object FileUtils {
    private val TAG = "FileUtils"
    
    /**
     * 获取应用的完整文件信息（包括数据目录和外部存储目录）
     * @param appInfo 应用信息
     * @return 包含所有目录文件信息的列表
     */
    fun getAppInfoFiles(appInfo: AppInfo): List<String> {
        // Sections are appended in this order: root status, app fields, plain dataDir flags, a
        // dataDir listing, then one block per external path; blank strings separate the sections.
        val result = mutableListOf<String>()
        
        // 0. 检查 Root 权限状态
        result.add("--- Root 权限 ---")
        // This single check decides the listing method for both the dataDir section and every
        // external-path block below.
        val hasRoot = RootUtils.checkRootAccess()
        result.add("Root 权限: $hasRoot")
        result.add("")
        
        // 1. 基本应用信息
        result.add("--- 应用信息 ---")
        result.add("应用名称: ${appInfo.appName}")
        result.add("包名: ${appInfo.packageName}")
        result.add("dataDir: ${appInfo.dataDir}")
        result.add("sourceDir: ${appInfo.sourceDir}")
        result.add("")
        
        // 2. 尝试普通方式访问 dataDir
        result.add("--- dataDir (普通访问) ---")
        // These flags come from the app's own process permissions, so they can report false even
        // when the root listing below shows content.
        val dataDirFile = File(appInfo.dataDir)
        result.add("  存在: ${dataDirFile.exists()}")
        result.add("  可读: ${dataDirFile.canRead()}")
        result.add("  可写: ${dataDirFile.canWrite()}")
        result.add("")
        
        // 3. 如果有 Root 权限，使用 Root 命令列出 dataDir，否则使用普通方式
        if (hasRoot) {
            result.add("--- dataDir (Root 访问) ---")
            result.add("")
            val rootResult = RootUtils.listDirectoryFormatted(appInfo.dataDir, 4)
            result.addAll(rootResult)
            result.add("")
        } else {
            // 如果没有 Root，使用普通方式遍历 dataDir
            result.add("--- dataDir (普通方式) ---")
            try {
                // Every line of the listing gets the "dataDir/" prefix; a failure midway keeps the
                // lines already added and then adds the error line.
                listFilesRecursively(dataDirFile, result, 0, "dataDir/")
            } catch (e: Exception) {
                result.add("  访问失败: ${e.javaClass.simpleName} - ${e.message}")
                Log.e(TAG, "访问 dataDir 失败", e)
            }
            result.add("")
        }
        
        // 4. 遍历可能的外部存储目录
        result.add("--- 外部存储 ---")
        
        // 生成外部存储路径（可能有多个版本）
        val possibleExternalPaths = getExternalDirsForPackage(appInfo.packageName)
        
        // Each entry is a (label, path) pair; the label becomes the section heading and, without
        // root, the line prefix.
        for (pathInfo in possibleExternalPaths) {
            val (pathName, path) = pathInfo
            
            result.add("")
            result.add("--- $pathName ---")
            result.add("路径: $path")
            
            val file = File(path)
            result.add("  存在: ${file.exists()}")
            result.add("  可读: ${file.canRead()}")
            result.add("")
            
            // With root the listing is appended only when `RootUtils.listDirectory` returns lines.
            // Without root the tree is walked only when the path exists and is readable, so an
            // inaccessible path shows just its two flag lines.
            if (hasRoot) {
                // 使用 Root 命令列出
                val rootResult = RootUtils.listDirectory(path)
                if (rootResult.isNotEmpty()) {
                    result.addAll(rootResult)
                }
            } else {
                // 使用普通方式遍历
                if (file.exists() && file.canRead()) {
                    try {
                        listFilesRecursively(file, result, 0, "$pathName/")
                    } catch (e: Exception) {
                        result.add("  访问失败: ${e.javaClass.simpleName} - ${e.message}")
                        Log.e(TAG, "访问 $pathName 失败", e)
                    }
                }
            }
        }
        
        return result
    }
    
    /**
     * 获取应用包名可能的外部存储目录列表
     * @param packageName 应用包名
     * @return 包含（名称，路径）对的列表
     */
    private fun getExternalDirsForPackage(packageName: String): List<Pair<String, String>> {
        // Always returns the same three candidate paths in this order, built by appending the
        // package name to three fixed roots.
        val result = mutableListOf<Pair<String, String>>()
        
        try {
            // 常见的外部存储路径
            result.add("外部存储1" to "/storage/emulated/0/Android/data/$packageName")
            result.add("外部存储2" to "/sdcard/Android/data/$packageName")
            result.add("外部存储3" to "/mnt/sdcard/Android/data/$packageName")
            
        } catch (e: Exception) {
            Log.e(TAG, "获取外部目录失败", e)
        }
        
        return result
    }
    
    /**
     * 递归列出数据目录下的目录结构
     * @param dataDir 应用的数据目录路径
     * @return 包含目录结构的列表
     */
    fun getAppDataDirFileList(dataDir: String): List<String> {
        val files = mutableListOf<String>()
        val dataDirFile = File(dataDir)
        
        // A missing or non-directory path gives a one-line list holding the message, so callers
        // never get an empty list on this path.
        if (!dataDirFile.exists() || !dataDirFile.isDirectory) {
            Log.e(TAG, "数据目录不存在或不是有效目录: $dataDir")
            files.add("目录不存在或无法访问: $dataDir")
            return files
        }
        
        try {
            // Starts at depth 0 with no prefix, so top-level entries carry no indentation.
            listFilesRecursively(dataDirFile, files, 0, "")
        } catch (e: Exception) {
            Log.e(TAG, "遍历文件列表失败: ${e.message}")
            files.add("遍历失败: ${e.javaClass.simpleName} - ${e.message}")
        }
        
        return files
    }
    
    /**
     * 递归列出数据目录下的目录结构
     * @param dataDir 应用的数据目录路径
     * @return 包含目录结构的列表
     */
    fun getAppDataDirFiles(dataDir: String): List<String> {
        // Same result as `getAppDataDirFileList`; `printAppFiles` calls it.
        return getAppDataDirFileList(dataDir)
    }
    
    /**
     * 递归列出目录结构（内部方法）
     * @param directory 要遍历的目录
     * @param fileList 结果列表
     * @param depth 当前递归深度（只遍历 depth 为 0, 1, 2, 3, 4 的目录）
     * @param prefix 路径前缀
     */
    private fun listFilesRecursively(directory: File, fileList: MutableList<String>, depth: Int, prefix: String) {
        // 只处理深度 <= 4 的目录
        if (depth > 4) return
        
        // 列出所有子目录
        val files = directory.listFiles()
        // `listFiles()` returns null when the directory can't be read. A marker line is written at
        // the current indent and recursion stops on this branch only.
        if (files == null) {
            // 无法列出内容（可能是权限问题）
            fileList.add("$prefix${"  ".repeat(depth)}[无法列出内容]")
            return
        }
        
        // Plain files are dropped, so the output is a tree of directory names only. Each level
        // indents two more spaces, and depth 5 returns at once, so five levels (0 to 4) are
        // printed. Example: a tree holding only `a/b` gives "a/", then "  b/", then "    (无子目录)".
        val directories = files.filter { it.isDirectory }
        
        // 添加当前级别的每个目录
        directories.forEach { dir ->
            fileList.add("$prefix${"  ".repeat(depth)}${dir.name}/")
            // 递归列出子目录（depth + 1）
            listFilesRecursively(dir, fileList, depth + 1, prefix)
        }
        
        // 如果当前目录没有子目录，添加提示
        if (directories.isEmpty()) {
            // The marker is added after the loop, so a directory with no subdirectories still
            // leaves one line at its depth.
            fileList.add("$prefix${"  ".repeat(depth)}(无子目录)")
        }
    }
    
    /**
     * 打印应用数据目录的文件列表到日志
     * @param dataDir 应用的数据目录路径
     */
    fun printAppFiles(dataDir: String): String {
        // The "总文件数" count is the list size, which includes directory lines and marker lines and
        // no plain files.
        val output = StringBuilder()
        val files = getAppDataDirFiles(dataDir)
        
        output.append("=== 应用数据目录文件列表 ===\n")
        output.append("路径: $dataDir\n")
        output.append("总文件数: ${files.size}\n")
        output.append("============================\n")
        
        files.forEach { file ->
            output.append("$file\n")
        }
        
        // The same text is logged at debug level and returned, so callers can show it without
        // reading the log.
        Log.d(TAG, output.toString())
        return output.toString()
    }
    
    /**
     * 游戏目录检查结果
     */
    data class GameDirCheckResult(
        var success: Boolean = false,
        var gameDir: String = "",
        var errorMessage: String = "",
        val debugInfo: MutableList<String> = mutableListOf(),
        var isGameBox: Boolean = false,
        var gameDirs: MutableList<String> = mutableListOf()
    )
    
    /**
     * 检查游戏目录是否存在
     * 步骤：
     * 0. 首先检查root权限，如果没有则提示请求root权限
     * 1. 获取应用的 dataDir
     * 2. 检查是否是游戏盒子环境（ShadowPlugin_plugin-game）
     * 3. 如果是游戏盒子环境，检查内部的 mod_fgcq 目录
     * 4. 如果不是游戏盒子环境，检查 dataDir/files/mod_fgcq 目录是否存在
     * 5. 检查 mod_fgcq/stab 目录是否存在
     * 6. 在 shadowplugin,plugin-game,mod_fgcq 目录（或 dataDir/files/mod_fgcq）下查找下一个目录（就是游戏目录，通常是一个目录）
     * @param appInfo 应用信息
     * @return 游戏目录检查结果，包含是否成功和游戏目录列表
     */
    fun checkGameDirectory(appInfo: AppInfo): GameDirCheckResult {
        /**
         * Defaults leave `success` false with empty `gameDir` and `gameDirs`. Every early return
         * below keeps those defaults and sets only `errorMessage`, so callers must check `success`
         * before using `gameDir`.
         */
        val result = GameDirCheckResult()
        
        result.debugInfo.add("=== 游戏目录检查 ===")
        result.debugInfo.add("应用: ${appInfo.appName}")
        result.debugInfo.add("包名: ${appInfo.packageName}")
        result.debugInfo.add("dataDir: ${appInfo.dataDir}")
        result.debugInfo.add("")
        
        // 1. 检查 root 权限
        result.debugInfo.add("--- 1. 检查 Root 权限 ---")
        val hasRoot = RootUtils.checkRootAccess()
        result.debugInfo.add("Root 权限: $hasRoot")
        
        /**
         * Without root no shell command is run, because the steps below use root shell calls on
         * the app's private data paths.
         */
        if (!hasRoot) {
            result.debugInfo.add("错误: 没有 ROOT 权限，无法访问应用数据目录")
            result.errorMessage = "请求 ROOT 权限失败，请授予 ROOT 权限后重试"
            return result
        }
        
        result.debugInfo.add("")
        
        // 2. 检查是否是游戏盒子环境
        val gameBoxPath = "${appInfo.dataDir}/files/ShadowPlugin_plugin-game"
        result.debugInfo.add("--- 2. 检查游戏盒子环境 ---")
        result.debugInfo.add("路径: $gameBoxPath")
        
        /**
         * `echo` runs only when `test -d` succeeds. Existence is then read as any output line
         * containing "exists", so an empty result counts as absent.
         */
        val gameBoxCheckResult = RootUtils.executeRootCommand(
            "test -d \"$gameBoxPath\" && echo 'exists'"
        )
        val gameBoxExists = gameBoxCheckResult.any { it.contains("exists") }
        
        result.debugInfo.add("游戏盒子目录存在: $gameBoxExists")
        
        /**
         * The game-box branch always returns from inside this block. It does not check for `stab`,
         * and on success it keeps every non-stab subdirectory instead of just one.
         */
        if (gameBoxExists) {
            // 是游戏盒子环境
            result.isGameBox = true
            result.debugInfo.add("检测到游戏盒子环境")
            
            // 3. 检查游戏盒子的 mod_fgcq 目录
            val gameBoxModDir = "$gameBoxPath/mod_fgcq"
            result.debugInfo.add("")
            result.debugInfo.add("--- 3. 检查游戏盒子的 mod_fgcq 目录 ---")
            result.debugInfo.add("路径: $gameBoxModDir")
            
            val gameBoxModDirCheckResult = RootUtils.executeRootCommand(
                "test -d \"$gameBoxModDir\" && echo 'exists'"
            )
            val gameBoxModDirExists = gameBoxModDirCheckResult.any { it.contains("exists") }
            
            result.debugInfo.add("存在: $gameBoxModDirExists")
            
            if (!gameBoxModDirExists) {
                result.debugInfo.add("错误: 游戏盒子的 mod_fgcq 目录不存在")
                result.errorMessage = "请先初始化游戏，登录游戏一次"
                return result
            }
            
            // 4. 在游戏盒子的 mod_fgcq 目录下查找游戏目录
            result.debugInfo.add("")
            result.debugInfo.add("--- 4. 查找游戏盒子中的游戏目录 ---")
            result.debugInfo.add("列出 $gameBoxModDir 下的所有目录:")
            
            val gameBoxLsResult = RootUtils.executeRootCommand(
                "ls -d \"$gameBoxModDir\"/*/ 2>/dev/null"
            )
            
            // 处理输出
            val gameBoxAllDirs = gameBoxLsResult
                .map { it.trim().removeSuffix("/") }
                .filter { it.isNotEmpty() }
            
            // 显示找到的所有目录
            for (dirPath in gameBoxAllDirs) {
                // Output lines are trimmed and their trailing "/" removed, so ".../mod_fgcq/abc/"
                // becomes ".../mod_fgcq/abc", and the last path segment is "abc".
                val dirName = dirPath.substringAfterLast("/")
                result.debugInfo.add("  - $dirName/")
            }
            
            result.debugInfo.add("")
            
            // 排除 stab 目录
            val gameBoxFilteredDirs = gameBoxAllDirs.filter { dirPath ->
                !dirPath.endsWith("/stab")
            }
            
            result.debugInfo.add("排除 stab 后的游戏目录: ${gameBoxFilteredDirs.size} 个")
            
            // Finding only `stab`, or nothing at all, counts as an uninitialised game, with the
            // same message as the other failures.
            if (gameBoxFilteredDirs.isEmpty()) {
                result.debugInfo.add("错误: 没有找到游戏目录（除了 stab 之外的目录）")
                result.errorMessage = "请先初始化游戏，登录游戏一次"
                return result
            }
            
            // 将所有游戏目录添加到结果列表
            result.gameDirs.addAll(gameBoxFilteredDirs)
            
            // 设置第一个目录为默认游戏目录
            result.gameDir = gameBoxFilteredDirs.first()
            
            // `gameDirs` already holds every candidate in `ls` order, and `gameDir` is the first
            // of them.
            result.debugInfo.add("")
            result.debugInfo.add("=== 找到游戏盒子游戏目录 ===")
            gameBoxFilteredDirs.forEachIndexed { index, dirPath ->
                val dirName = dirPath.substringAfterLast("/")
                result.debugInfo.add("游戏 ${index + 1}: $dirName")
                result.debugInfo.add("路径: $dirPath")
            }
            result.debugInfo.add("==========================")
            
            // Only this point and the normal-mode success at the end set `success` to true.
            result.success = true
            return result
        }
        
        // 不是游戏盒子环境，使用普通模式
        result.debugInfo.add("未检测到游戏盒子环境，使用普通模式")
        result.debugInfo.add("")
        
        // 3. 检查 dataDir/files 目录是否存在
        val filesDir = "${appInfo.dataDir}/files"
        /**
         * Normal mode repeats the same `test -d` probe at each level: files, then `mod_fgcq`, then
         * `stab`. Each level is checked only after its parent passed.
         */
        result.debugInfo.add("--- 3. 检查 files 目录 ---")
        result.debugInfo.add("路径: $filesDir")
        
        val filesDirCheckResult = RootUtils.executeRootCommand(
            "test -d \"$filesDir\" && echo 'exists'"
        )
        val filesDirExists = filesDirCheckResult.any { it.contains("exists") }
        
        result.debugInfo.add("存在: $filesDirExists")
        
        if (!filesDirExists) {
            result.debugInfo.add("错误: files 目录不存在")
            result.errorMessage = "请先初始化游戏，登录游戏一次"
            return result
        }
        
        // 4. 检查 files/mod_fgcq 目录
        result.debugInfo.add("")
        
        /**
         * This path is also used below as the listing root and as the text the filter looks for.
         */
        val targetPath = "$filesDir/mod_fgcq"
        result.debugInfo.add("--- 4. 检查 mod_fgcq 目录 ---")
        result.debugInfo.add("路径: $targetPath")
        
        val modDirCheckResult = RootUtils.executeRootCommand(
            "test -d \"$targetPath\" && echo 'exists'"
        )
        val modDirExists = modDirCheckResult.any { it.contains("exists") }
        
        result.debugInfo.add("存在: $modDirExists")
        
        if (!modDirExists) {
            result.debugInfo.add("错误: mod_fgcq 目录不存在")
            result.errorMessage = "请先初始化游戏，登录游戏一次"
            return result
        }
        
        
        // 5. 检查 mod_fgcq/stab 目录是否存在
        result.debugInfo.add("")
        
        /**
         * In normal mode `stab` must exist before any game directory is accepted; the game-box
         * branch skips this requirement.
         */
        val stabPath = "$targetPath/stab"
        result.debugInfo.add("--- 5. 检查 stab 目录 ---")
        result.debugInfo.add("路径: $stabPath")
        
        val stabDirCheckResult = RootUtils.executeRootCommand(
            "test -d \"$stabPath\" && echo 'exists'"
        )
        val stabDirExists = stabDirCheckResult.any { it.contains("exists") }
        
        result.debugInfo.add("存在: $stabDirExists")
        
        if (!stabDirExists) {
            result.debugInfo.add("错误: stab 目录不存在")
            result.errorMessage = "请先初始化游戏，登录游戏一次"
            return result
        }
        
        // 6. 在 mod_fgcq 目录下查找游戏目录（排除 stab）
        result.debugInfo.add("")
        result.debugInfo.add("--- 6. 查找游戏目录 ---")
        result.debugInfo.add("列出 $targetPath 下的所有目录:")
        
        /**
         * Same listing and cleanup as the game-box branch, applied to `files/mod_fgcq`.
         */
        val lsResult = RootUtils.executeRootCommand(
            "ls -d \"$targetPath\"/*/ 2>/dev/null"
        )
        
        // 处理输出
        val allDirs = lsResult
            .map { it.trim().removeSuffix("/") }
            .filter { it.isNotEmpty() }
        
        // 显示找到的所有目录
        for (dirPath in allDirs) {
            val dirName = dirPath.substringAfterLast("/")
            result.debugInfo.add("  - $dirName/")
        }
        
        result.debugInfo.add("")
        
        // 排除 stab 目录
        val filteredDirs = allDirs.filter { dirPath ->
            !dirPath.endsWith("/stab") && 
            dirPath.contains("mod_fgcq")
        }
        
        /**
         * The count shown also reflects the extra `mod_fgcq` substring test, so it can be lower
         * than the number of non-stab entries listed above.
         */
        result.debugInfo.add("排除 stab 后的目录: ${filteredDirs.size} 个")
        
        if (filteredDirs.isEmpty()) {
            result.debugInfo.add("错误: 没有找到游戏目录（除了 stab 之外的目录）")
            result.errorMessage = "请先初始化游戏，登录游戏一次"
            return result
        }
        
        // 取第一个目录作为游戏目录
        val gameDirPath = filteredDirs.first()
        /**
         * Only the directory name is kept for the log lines; `gameDir` stores the full path.
         */
        val gameDirName = gameDirPath.substringAfterLast("/")
        
        /**
         * Unlike the game-box branch, only the first candidate goes into `gameDirs`, so this list
         * has exactly one entry on success.
         */
        result.success = true
        result.gameDir = gameDirPath
        result.gameDirs.add(gameDirPath)
        
        result.debugInfo.add("")
        result.debugInfo.add("=== 找到游戏目录 ===")
        result.debugInfo.add("目录名: $gameDirName")
        result.debugInfo.add("完整路径: $gameDirPath")
        result.debugInfo.add("====================")
        
        return result
    }
}
