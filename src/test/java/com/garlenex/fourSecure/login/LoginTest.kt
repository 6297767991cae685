/*
 * Checks the login and logout flows by the server's sessions: one appears on a successful login
 * and none after refused input. The tests also cover a remembered account offered again without
 * its plain password, several panels leading to panel selection, and a logout or cleared session
 * returning to the login screen.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun logsInToTheMainScreen() {
        val main = login()
        assertEquals(MainActivity::class.java, main.javaClass)
        // Exactly one session, so the login made a single accepted request.
        assertEquals(1, server.state().sessions.size)
    }

    @Test
    fun wrongPasswordAndEmptyFieldsAreRefused() {
        val login = start(LoginActivity::class.java)
        val reminder = login.findViewById<TextView>(R.id.wrong_password_reminder_text_view)
        // An empty username is refused at once: the reminder is checked with no waiting, and no
        // session is made.
        typeLogin(login, "", "demo1234")
        assertTrue(reminder.text.isNotEmpty())
        assertTrue(server.state().sessions.isEmpty())

        typeLogin(login, "demo", "wrong")
        waitUntil { reminder.text == login.getString(R.string.v2_mg_login_wrong_id_password) }
        // A refused password also clears the password field.
        assertEquals("", login.findViewById<EditText>(R.id.password_text_field).text.toString())
        assertTrue(server.state().sessions.isEmpty())
    }

    @Test
    fun rememberMeOffersTheAccountEncryptedAtTheNextStart() {
        login(remember = true)

        // Joins every value in that preferences file and checks that the password is not stored as
        // plain text.
        val stored = app.getSharedPreferences(GlobalInfo.SHARED_PREF_KEY_LAST_GCM_ID, 0).all.values.joinToString()
        assertFalse(stored.contains("demo1234"))
        val again = start(LoginActivity::class.java)
        assertEquals("demo", again.findViewById<EditText>(R.id.username_text_field).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked)
    }

    @Test
    fun anAccountWithSeveralPanelsOpensThePanelSelection() {
        // Restarts the server on the same port with a two-panel seed, so the address the app uses
        // still reaches it.
        server.stop()
        server = homeportal.HomePortalServer.start(server.port(), "src/test/resources/seed-two-panels.json")
        val login = start(LoginActivity::class.java)
        typeLogin(login, "demo", "demo1234")
        assertEquals(PanelSelectionActivity::class.java, panelSelection(login).javaClass)   // laid out before its user info comes
    }

    @Test
    fun logoutFromTheDrawerReturnsToTheLoginScreen() {
        val main = login()
        val logout = main.findViewById<android.view.View>(R.id.logout)
        // The logout item takes clicks only once the drawer has been set up.
        waitUntil { logout.hasOnClickListeners() }
        logout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The login screen is started from the application context, so its intent is read from the
        // application's shadow.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertTrue(server.state().sessions.isEmpty())
    }

    @Test
    fun anExpiredTokenLogsOut() {
        login()
        // Clearing every session makes the next request with the old token fail.
        server.state().sessions.clear()
        // the main screen's 10 s polling meets the stand-in's 401
        waitUntil(20000) { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
    }
}
