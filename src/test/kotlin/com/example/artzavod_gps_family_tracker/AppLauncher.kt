/*
 * The app's start on this machine, where Robolectric is the Android host. It starts the backend
 * stand-in, launches MainActivity (with FamilyTrackerApp) as a launcher tap would, prints the text
 * on the screen and writes a PNG of the window to target/app-screen.png.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * (the class name matches none of surefire's default test patterns, so `mvn test` leaves it out).
 */
package com.example.artzavod_gps_family_tracker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        BackendStub.start()
        // What Android does for the manifest's androidx.startup provider (WorkManager's initializer).
        Robolectric.setupContentProvider(
            InitializationProvider::class.java,
            "${ApplicationProvider.getApplicationContext<android.content.Context>().packageName}.androidx-startup",
        )
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Let the first requests (update check, profile) answer before looking.
            repeat(30) {
                Thread.sleep(100)
                compose.waitForIdle()
            }
            println("---- screen text ----")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            println("---------------------")
            scenario.onActivity { activity ->
                val root = activity.window.decorView.rootView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/app-screen.png").absoluteFile.apply { parentFile?.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $file")
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap { texts(it) }
}
