/*
 * Shows every installed app as a tappable row in one vertical list inside a scroll view, with a
 * report text view placed above the rows. Tapping a row runs inspect, which builds a text report
 * on a background thread from FileUtils' game-directory check, its app info lines and its
 * data-directory listing. The report is then posted back to the UI thread. The output and
 * scrollView fields are set in onCreate before any row exists, so inspect can rely on them.
 */
package com.example.rootinjector

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var scrollView: ScrollView
    private lateinit var output: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Added first, so the report sits above the app rows, and scrolling to 0,0 brings it into
        // view.
        output = TextView(this).apply { setPadding(24, 24, 24, 24) }
        layout.addView(output)

        // 列出已安装的应用，点击后检查该应用
        for (app in packageManager.getInstalledApplications(0)) {
            val appInfo = AppInfo(
                app.loadLabel(packageManager).toString(), app.packageName, app.dataDir, app.sourceDir
            )
            layout.addView(TextView(this).apply {
                text = "${appInfo.appName}\n${appInfo.packageName}"
                setPadding(24, 24, 24, 24)
                // Each row captures its own appInfo, so a tap inspects that app only.
                setOnClickListener { inspect(appInfo) }
            })
        }
        scrollView = ScrollView(this).apply { addView(layout) }
        setContentView(scrollView)
    }

    /**
     * 在后台线程检查应用（su 可能等待用户授权），完成后显示结果
     */
    private fun inspect(appInfo: AppInfo) {
        // Shown at once as a progress note and replaced when the background work ends.
        output.text = "检查中: ${appInfo.packageName}"
        Thread {
            val check = FileUtils.checkGameDirectory(appInfo)
            val report = StringBuilder()
            // On success only the game directories are listed; on failure the error message comes
            // first, followed by each debug line.
            if (check.success) {
                check.gameDirs.forEach { report.append("游戏目录: $it\n") }
            } else {
                report.append("${check.errorMessage}\n")
                check.debugInfo.forEach { report.append("$it\n") }
            }
            report.append("\n")
            FileUtils.getAppInfoFiles(appInfo).forEach { report.append("$it\n") }
            report.append("\n").append(FileUtils.printAppFiles(appInfo.dataDir))
            // Views may only be changed on the UI thread, so the finished report is handed back
            // there.
            runOnUiThread {
                output.text = report
                scrollView.scrollTo(0, 0)
            }
        }.start()
    }
}
