/*
 * Robolectric tests for FileUtils and RootUtils.listDirectoryFormatted. Each test builds a real
 * directory tree in a temporary folder and passes it in as an app's dataDir. The tests check the
 * game-directory results, the depth-limited data listing, and the root-based report section.
 */
package com.example.rootinjector

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Creates the single "data" folder for a test; TemporaryFolder.newFolder throws if the folder
     * already exists, so call this at most once per test. The sourceDir is only a path string, and
     * no file is created for it.
     */
    private fun app(vararg dirs: String): AppInfo {
        val dataDir = temp.newFolder("data")
        dirs.forEach { File(dataDir, it).mkdirs() }
        return AppInfo("Game", "com.example.game", dataDir.path, "${dataDir.path}/base.apk")
    }

    @Test
    fun normalLayoutFindsGameDir() {
        // This is the normal layout, with stab beside the game folder; only game1 is expected as
        // the game directory.
        val appInfo = app("files/mod_fgcq/stab", "files/mod_fgcq/game1")
        val result = FileUtils.checkGameDirectory(appInfo)
        assertTrue(result.success)
        assertFalse(result.isGameBox)
        assertEquals("${appInfo.dataDir}/files/mod_fgcq/game1", result.gameDir)
        assertEquals(listOf(result.gameDir), result.gameDirs)
    }

    @Test
    fun gameBoxLayoutFindsAllGameDirs() {
        val box = "files/ShadowPlugin_plugin-game/mod_fgcq"
        // This is the box layout, which has no stab folder but is still expected to succeed. Game
        // folders are compared by last path segment as a set, so their order does not matter.
        val appInfo = app("$box/g1", "$box/g2")
        val result = FileUtils.checkGameDirectory(appInfo)
        assertTrue(result.success)
        assertTrue(result.isGameBox)
        assertEquals(setOf("g1", "g2"), result.gameDirs.map { it.substringAfterLast("/") }.toSet())
    }

    @Test
    fun missingStabFails() {
        // A game folder without a stab sibling must fail with the login hint and the stab debug
        // line.
        val result = FileUtils.checkGameDirectory(app("files/mod_fgcq/game1"))
        assertFalse(result.success)
        assertEquals("请先初始化游戏，登录游戏一次", result.errorMessage)
        assertTrue(result.debugInfo.contains("错误: stab 目录不存在"))
    }

    @Test
    fun dataDirListingStopsPastDepthFour() {
        // The chain is six levels deep, but the expected listing stops at e, eight spaces in. The
        // leaf folder has no children, so it yields the "(无子目录)" line.
        val appInfo = app("a/b/c/d/e/f", "leaf")
        File(appInfo.dataDir, "a/file.txt").writeText("x")
        val lines = FileUtils.printAppFiles(appInfo.dataDir).lines()
        val expected = listOf("a/", "  b/", "    c/", "      d/", "        e/", "leaf/", "  (无子目录)")
        assertTrue(lines.containsAll(expected))
        // The third line must report a total of 7, the size of expected, so the marker line counts
        // toward the total.
        assertEquals("总文件数: ${expected.size}", lines[2])
        assertEquals(listOf("目录不存在或无法访问: /no/such/dir"), FileUtils.getAppDataDirFileList("/no/such/dir"))
    }

    @Test
    fun appInfoReportUsesRootListing() {
        val appInfo = app("files/mod_fgcq/stab")
        val report = FileUtils.getAppInfoFiles(appInfo)
        assertTrue(report.contains("Root 权限: true"))
        val tree = listOf("files/", "  mod_fgcq/", "    stab/")
        assertEquals(tree, RootUtils.listDirectoryFormatted(appInfo.dataDir, 4))
        // The tree is taken to start two lines after its header and to end one line before the
        // next header.
        assertEquals(tree, report.subList(report.indexOf("--- dataDir (Root 访问) ---") + 2, report.indexOf("--- 外部存储 ---") - 1))
    }
}
