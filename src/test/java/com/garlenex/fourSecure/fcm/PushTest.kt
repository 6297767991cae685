/*
 * Checks how the app handles pushes under Robolectric. FCM intents go straight to
 * MyFirebaseMessagingService, and a GCM broadcast goes through GcmBroadcastReceiver into
 * GcmIntentService. The tests then look at what was left behind: the stored token sent after
 * login, a posted notification, or the started doorbell call screen, whose buttons are pressed
 * next. The doorbell tests rely on ring, which both pushes and asserts the started activity, and
 * on the keyguard being locked before the call screen starts.
 */
package com.garlenex.fourSecure.fcm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDeviceDetailActivity
import com.garlenex.fourSecure.gcm.GcmBroadcastReceiver
import com.garlenex.fourSecure.gcm.GcmIntentService
import com.garlenex.fourSecure.gcm.IncomingDoorbellActivity
import com.garlenex.fourSecure.login.LoginActivity
import homeportal.State.arr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * A getter, so every use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Delivers an FCM intent to the app's messaging service, as Google Play services does. */
    private fun deliver(intent: Intent) {
        // Builds a new service for every delivery and runs onCreate and a single start command
        // with the intent. No instance carries over between pushes.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Each pair becomes a string extra on an intent with no action.
     */
    private fun push(vararg data: Pair<String, String>) = deliver(Intent().apply { data.forEach { putExtra(it.first, it.second) } })

    @Test
    fun sendsThePushTokenAfterLogin() {
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN"))   // FCM hands out the token at install
        // The token is read from the preferences file named after the application class, under
        // registration_id. It falls back to "", which the isNotEmpty assert below rejects.
        val token = app.getSharedPreferences(app.javaClass.simpleName, Context.MODE_PRIVATE).getString("registration_id", "")!!
        login()
        // The token is only checked after login, so the wait is on the demo user's mobile_tokens
        // list filling.
        waitUntil { arr(server.state().user("demo"), "mobile_tokens").size() > 0 }
        val sent = arr(server.state().user("demo"), "mobile_tokens")[0].asJsonObject
        assertTrue(token.isNotEmpty())
        assertEquals(token, sent["token"].asString)
        assertEquals("Homeportal-1", sent["entry"].asString)
    }

    @Test
    fun aPushShowsANotificationThatOpensTheApp() {
        push("title" to "Alarm", "message" to "Front door opened", "cid_type" to "1", "cid" to "1131")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // single() fails if the push posted no notification or more than one.
        val n = nm.allNotifications.single()
        assertEquals("Alarm", shadowOf(n).contentTitle)
        // The notification's content intent targets LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    /** Pushes a doorbell call from the camera [name] in zone [zone]; the incoming call screen's intent it starts. */
    private fun ring(zone: String = "5", name: String = "Front door cam"): Intent {
        // The zone passed here is what the camera screen later gets as IPCAM_DEVICE_ZONE, and the
        // name is what the call screen shows.
        push("title" to "Doorbell", "category" to "VDP", "cid_type" to "2", "cid" to "1", "area" to "1", "zone" to zone,
                "device_name" to name, "user_id" to "1", "mac" to "00:1d:94:0a:0b:0c")
        // nextStartedActivity removes the intent from the shadow's queue, so later checks only see
        // activities started after this.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IncomingDoorbellActivity::class.java.name, intent.component!!.className)
        return intent
    }

    private fun ringDoorbell(): Activity {
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).setKeyguardLocked(true)   // the phone rests locked
        // Starts the call screen with the exact intent the push produced.
        return start(IncomingDoorbellActivity::class.java, ring())
    }

    @Test
    fun answeringTheDoorbellLogsInAndOpensTheCamera() {
        // Logs in with remember set before the bell rings. Answering is then expected to open the
        // camera screen.
        login(remember = true)
        val bell = ringDoorbell()
        bell.findViewById<android.view.View>(R.id.answer_button).performClick()
        // The camera screen is started asynchronously, so the test waits until an intent is
        // queued.
        waitUntil { shadowOf(bell).peekNextStartedActivity() != null }
        val camera = shadowOf(bell).nextStartedActivity
        assertEquals(IPCamDeviceDetailActivity::class.java.name, camera.component!!.className)
        assertEquals("5", camera.getStringExtra("IPCAM_DEVICE_ZONE"))
    }

    @Test
    fun aSecondRingWhileTheDoorbellShowsShowsAndAnswersTheNewCall() {
        login(remember = true)
        val bell = ringDoorbell() as IncomingDoorbellActivity
        bell.onNewIntent(ring("6", "Back door cam"))   // the screen is singleTop: the system hands it the new call
        // The views must show the second call's camera name and zone, replacing the first call's.
        assertEquals(listOf("Back door cam", "6"), listOf(R.id.name_text_view, R.id.zone_text_view).map { bell.findViewById<TextView>(it).text.toString() })
        bell.findViewById<android.view.View>(R.id.answer_button).performClick()
        waitUntil { shadowOf(bell).peekNextStartedActivity() != null }
        assertEquals("6", shadowOf(bell).nextStartedActivity.getStringExtra("IPCAM_DEVICE_ZONE"))
    }

    @Test
    fun decliningTheDoorbellClosesIt() {
        val bell = ringDoorbell()
        bell.findViewById<android.view.View>(R.id.cancel_button).performClick()
        // isFinishing must already be true right after the click.
        assertTrue(bell.isFinishing)
    }

    @Test
    fun aGcmPushOfAnUnknownTypeStillPutsItsServiceInTheForeground() {
        app.registerReceiver(GcmBroadcastReceiver(), IntentFilter("com.google.android.c2dm.intent.RECEIVE"))   // as the manifest joins it (Robolectric reads no receivers from this build's)
        // An ordered broadcast reaches the registered receiver. The test's name calls "send_event"
        // a type the service does not handle.
        app.sendOrderedBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_event"), null)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Runs the queued start intent through a service lifecycle. The test then waits for
        // stopSelf and checks that a foreground notification had been set.
        val service = Robolectric.buildService(GcmIntentService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
