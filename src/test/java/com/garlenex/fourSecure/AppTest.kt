package com.garlenex.fourSecure

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.login.LoginActivity
import com.squareup.leakcanary.internal.LeakCanaryInternals
import homeportal.HomePortalServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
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
        // frames (layout passes) run 1 ms apart: waitUntil runs them, and an endless animation cannot hold idle() forever
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        val app = RuntimeEnvironment.getApplication()
        server = HomePortalServer.start(Uri.parse(app.getString(R.string.base_url)).port, seed, app.getString(R.string.domain_address).substringAfterLast(':').toInt())
    }

    private val started = ArrayList<ActivityController<out Activity>>()

    @After
    fun stopServer() {
        // screens of this test stop polling, so their requests can't reach the next test's server
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        com.garlenex.fourSecure.command.CommandFragment.clearTokenExpirationListener()
        server.stop()
        // LeakCanary installs once a process; each test's application installs it again
        com.squareup.leakcanary.internal.LeakCanaryInternals.installedRefWatcher = null
        // the app's request queue outlives the test: its answers would reach the next test (a stale token's 401 logs it out)
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).requestQueue.cancelAll { true }
    }

    /** Runs the main looper (its clock too, so layout passes run), while Volley's threads talk to the stand-in, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // a view the next frame lays out may not be there yet: [done] is asked again until the time is up
            val failure = runCatching { if (done()) return }.exceptionOrNull()
            if (System.currentTimeMillis() >= end) throw failure ?: IllegalStateException("timed out")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(cls, intent).also { started.add(it) }.setup().get()
                    .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }   // its first frames

    /** The alert dialog shown last and still showing (a request's progress dialog may have shown after it). */
    fun alert(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /** Finishes [from]; [to], started here, pauses and resumes (its fragments too) as it would have around it. */
    fun back(from: Activity, to: Activity) {
        from.finish()
        started.first { it.get() === to }.pause().resume()
    }

    /** [a], started here, as the system makes it again (a rotation): its fragments come back from their saved state. */
    fun recreate(a: Activity): Activity = started.first { it.get() === a }.recreate().get()
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** [a], started here, is left (the home key) and shown again. */
    fun leaveAndReturn(a: Activity) {
        started.first { it.get() === a }.pause().stop().restart().start().resume()
    }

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

    /** Logs in from the login screen ([remember]: with "remember me" ticked) and returns the screen the app opens next (MainActivity for one panel). */
    fun login(user: String = "demo", password: String = "demo1234", remember: Boolean = false): Activity {
        val login = start(LoginActivity::class.java)
        if (remember) login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
        typeLogin(login, user, password)
        return next(login)
    }
}
