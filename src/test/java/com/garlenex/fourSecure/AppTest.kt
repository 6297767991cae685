package com.garlenex.fourSecure

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.garlenex.fourSecure.login.LoginActivity
import homeportal.HomePortalServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Runs the app under Robolectric against the HomePortal stand-in on the port that R.string.base_url names (a src/main/res-local overlay, kept out of git, may move it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    protected lateinit var server: HomePortalServer
    protected open val seed = "stubs/homeportal/seed.json"

    @Before
    fun startServer() {
        // a device has an ANDROID_ID (the app's preference encryption keys on it); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "4d2f7a9c1e5b3a60")
        // frames (layout passes) run as soon as the looper idles, as they come before a network answer on a device
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        server = HomePortalServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port, seed)
    }

    @After
    fun stopServer() {
        server.stop()
        // LeakCanary installs once a process; each test's application installs it again
        com.squareup.leakcanary.internal.LeakCanaryInternals.installedRefWatcher = null
    }

    /** Runs the main looper (its clock too, so layout passes run), while Volley's threads talk to the stand-in, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /** The next activity [from] started, itself started. */
    fun next(from: Activity): Activity {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun typeLogin(login: Activity, user: String, password: String) {
        login.findViewById<EditText>(R.id.username_text_field).setText(user)
        login.findViewById<EditText>(R.id.password_text_field).setText(password)
        login.findViewById<View>(R.id.submit_button).performClick()
    }

    /** Logs in from the login screen and returns the screen the app opens next (MainActivity for one panel). */
    fun login(user: String = "demo", password: String = "demo1234"): Activity {
        val login = start(LoginActivity::class.java)
        typeLogin(login, user, password)
        return next(login)
    }
}
