/*
 * Runs the app end to end. It registers a fake installed package whose dataDir is a temporary
 * folder with a stab and a game1 folder, launches MainActivity and taps that package's row. It
 * then waits for the background report to reach the screen and checks that it names game1 as the
 * game directory.
 */
package com.example.rootinjector

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Walks the view tree depth-first and flattens it into a list of all its TextViews.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        is TextView -> listOf(view)
        else -> emptyList()
    }

    @Test
    fun tappingInstalledAppShowsItsGameDir() {
        val gameData = temp.newFolder("data")
        File(gameData, "files/mod_fgcq/stab").mkdirs()
        File(gameData, "files/mod_fgcq/game1").mkdirs()
        // Installing through the shadow package manager makes getInstalledApplications return this
        // package. With nonLocalizedLabel set, its label loads as "Game".
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.game"
                nonLocalizedLabel = "Game"
                dataDir = gameData.path
                sourceDir = "${gameData.path}/base.apk"
            }
        })
        // setup drives the activity through onCreate, so the app rows exist before the lookup.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView

        // Matches the row text format "label\npackage" built in MainActivity.
        textViews(root).first { it.text == "Game\ncom.example.game" }.performClick()
        // The report is built on a plain thread and posted to the main looper. Each pass sleeps,
        // then idles that looper so a posted update runs, and stops once the listing header
        // appears or after 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (textViews(root).none { it.text.contains("=== 应用数据目录文件列表 ===") } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val screen = textViews(root).joinToString("\n") { it.text }
        // Prints the screen text so a failed run shows what was displayed.
        println(screen)
        assertTrue(screen.contains("游戏目录: ${gameData.path}/files/mod_fgcq/game1"))
    }
}
