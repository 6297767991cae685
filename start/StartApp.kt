// The README's start command: starts the HomePortal stand-in, launches the manifest's launcher activity under
// Robolectric, saves a PNG of the screen to target/start.png and prints the texts shown.
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import homeportal.HomePortalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Runs as a Robolectric test on a 360×640 dp xhdpi screen with native graphics, so drawing the
 * decor view into a bitmap renders real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Serves on port 18080 with data from the seed file named by the seed system property, or
        // from the default path when that property is unset.
        val server = HomePortalServer.start(18080, System.getProperty("seed", "stubs/homeportal/seed.json"))
        try {
            // a device has an ANDROID_ID (the app's preference encryption keys on it); Robolectric's has none
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "4d2f7a9c1e5b3a60")
            val activity = Robolectric.buildActivity(launcherActivity()).setup().get()
            // Runs pending main-thread work 20 times with 50 ms pauses, about a second in all, so
            // posted and background results reach the screen before the capture.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val root = activity.window.decorView
            // Both sizes are clamped to at least 1 because createBitmap rejects a zero width or
            // height.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Fails if the target directory does not exist.
            FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Started ${activity.javaClass.name}; screen saved to target/start.png. Texts shown:")
            printTexts(root)
        } finally {
            server.stop()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launcherActivity(): Class<out Activity> {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File("src/main/AndroidManifest.xml"))
        val pkg = doc.documentElement.getAttribute("package")
        val activities = doc.getElementsByTagName("activity")
        for (i in 0 until activities.length) {
            val activity = activities.item(i) as Element
            // Returns the first activity, in manifest order, that has a LAUNCHER category.
            if (activity.getElementsByTagName("category").let { c -> (0 until c.length).any { (c.item(it) as Element).getAttribute("android:name") == "android.intent.category.LAUNCHER" } }) {
                val name = activity.getAttribute("android:name")
                // A leading dot marks a name relative to the package: package com.example with
                // .MainActivity gives com.example.MainActivity.
                return Class.forName(if (name.startsWith(".")) pkg + name else name) as Class<out Activity>
            }
        }
        throw IllegalStateException("no launcher activity in the manifest")
    }

    private fun printTexts(view: View) {
        // A hidden or gone view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && (view.text.isNotBlank() || view.hint?.isNotBlank() == true)) {
            // Prints the text, or the hint in brackets when the text is blank.
            println("  " + view.javaClass.simpleName + ": " + (if (view.text.isNotBlank()) view.text else "[" + view.hint + "]"))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
