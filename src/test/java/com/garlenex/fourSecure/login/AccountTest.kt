/*
 * Drives the account screens against the server state built from the account seed file: forgotten
 * password, account lock and captcha restore, panel selection with its options menu, and installer
 * login. Each test starts an activity, acts on its views through Robolectric, then waits either
 * for the server's users, links, sessions and captcha answers to change or for the next activity
 * to be started. The helpers shown, ok and pick work on the newest dialogs, so a test must act on
 * a dialog before another opens over it. The top-level panelSelection extension is also used by
 * other test classes, and it must be called after the activity that starts PanelSelectionActivity
 * has been made to start it.
 */
package com.garlenex.fourSecure.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

/** PanelSelectionActivity, started by [from], laid out before it resumes (its user-info answer sizes the avatar to the laid-out view, as on a device). */
fun AppTest.panelSelection(from: Activity): Activity {
    // Waits until [from] has queued an intent, then pops it with nextStartedActivity, so the
    // screen is built from the exact intent [from] sent; a second call for the same start would
    // find no intent.
    waitUntil { shadowOf(from).peekNextStartedActivity() != null }
    // Calling visible() before resume() attaches and lays out the window first, so sizes read
    // while the screen resumes are real ones.
    return Robolectric.buildActivity(PanelSelectionActivity::class.java, shadowOf(from).nextStartedActivity)
            .create().start().postCreate(null).visible().resume().get()
}

/**
 * The tests rely on user demo in the account seed being linked to panels named Home and Office,
 * with MACs 00:1d:94:0a:0b:0c and 00:1d:94:0d:0e:0f.
 */
class AccountTest : AppTest() {
    override val seed = "src/test/resources/account/seed.json"
    /**
     * A getter rather than a stored value, so each use reads the application of the Robolectric
     * environment now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the newest dialog still showing whose message equals [text], or null; the cast fails
     * if that dialog is not a support AlertDialog.
     */
    private fun shown(text: String) = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text } as AlertDialog?

    /** Waits for the dialog saying [res] and presses its OK. */
    private fun ok(res: Int) {
        // Waiting on the exact message keeps OK from being pressed on an older dialog that is
        // still showing.
        waitUntil { shown(app.getString(res)) != null }
        // The dialog is looked up again because the wait's result is not kept; BUTTON_POSITIVE is
        // the dialog's OK.
        shown(app.getString(res))!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Picks [option] in the latest list dialog (panel options, image source). */
    private fun pick(option: Int) {
        // Only the latest dialog is read, so the list dialog must be the last one opened.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Finds the row whose adapter item equals the option's string; first throws when no row
        // matches, which fails the test.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == app.getString(option) }
        // A freshly made row view is passed, because the list may not have laid that row out.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    private fun tile(panels: Activity, name: String): View {
        // Only children now attached to the list are searched, so a tile scrolled out of view
        // would not be found.
        val list = panels.findViewById<RecyclerView>(R.id.panel_list)
        // a RecyclerView fills itself on the next frame: let the clock reach it
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.panel_name_text_view).text.toString() == name } }
        // Looks the tile up again after the wait and returns its row, so callers can tap its icon
        // or options block.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.panel_name_text_view).text.toString() == name }
    }

    /**
     * Demo's link to panel [mac], read afresh from the server on each call; after a delete it is
     * null.
     */
    private fun link(mac: String) = server.state().link(server.state().user("demo"), mac)

    @Test
    fun forgottenPasswordSendsMailAndReturnsToLogin() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.forget_password_text_view).performClick()
        val forgot = next(login)
        forgot.findViewById<EditText>(R.id.username_text_field).setText("nobody")
        forgot.findViewById<View>(R.id.submit_button).performClick()
        // An unknown user is refused with a toast and the screen stays open, so the same form is
        // used again below.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.v2_mg_user_not_exist) }

        forgot.findViewById<EditText>(R.id.username_text_field).setText("demo")
        forgot.findViewById<View>(R.id.submit_button).performClick()
        // The mail-sent dialog has to be confirmed before the screen moves on.
        ok(R.string.v2_mg_email_sent)
        // Confirming starts the login screen anew and finishes the forgotten-password screen.
        assertEquals(LoginActivity::class.java, next(forgot).javaClass)
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun lockedAccountIsRestoredByCaptcha() {
        val login = start(LoginActivity::class.java)
        // Three failed logins; after each, the wait ends when the password field has been cleared
        // for another try or when a new activity has been started.
        repeat(3) {
            typeLogin(login, "demo", "wrong-pass")
            waitUntil { login.findViewById<EditText>(R.id.password_text_field).text.isEmpty() || shadowOf(login).peekNextStartedActivity() != null }
        }
        // The third failure leads to the captcha screen rather than another try.
        val captcha = next(login)
        assertEquals(LoginCaptchaActivity::class.java, captcha.javaClass)
        // Both the server's stored answer for demo and the fragment's mCookie are awaited, so the
        // captcha has been fetched before anything is submitted.
        waitUntil { server.captchaAnswer("demo") != null && (captcha.supportFragment() as LoginCaptchaFragment).mCookie.isNotEmpty() }

        // A wrong answer first: the screen shows the captcha error and stays open.
        captcha.findViewById<EditText>(R.id.captcha_input).setText("x")
        captcha.findViewById<View>(R.id.submit_button).performClick()
        waitUntil { captcha.findViewById<TextView>(R.id.message_text).text == app.getString(R.string.v2_mg_login_captcha_error) }

        // The answer the server recorded for demo restores the account.
        captcha.findViewById<EditText>(R.id.captcha_input).setText(server.captchaAnswer("demo"))
        captcha.findViewById<View>(R.id.submit_button).performClick()
        ok(R.string.v2_mg_login_account_restored_ok)
        val again = next(captcha)
        // The restored account logs in with the right password, proved by the panel selection
        // being started.
        typeLogin(again, "demo", "demo1234")
        waitUntil { shadowOf(again).peekNextStartedActivity()?.component?.className == PanelSelectionActivity::class.java.name }
    }

    @Test
    fun opensAPanelFromPanelSelection() {
        val login = start(LoginActivity::class.java)
        typeLogin(login, "demo", "demo1234")
        val panels = panelSelection(login)
        // Waits for the Home tile too, so the list is filled before the Office tile is tapped.
        tile(panels, "Home")
        tile(panels, "Office").findViewById<View>(R.id.panel_icon_image_view).performClick()
        assertEquals(MainActivity::class.java, next(panels).javaClass)
        // Opening a tile starts a server session bound to that panel's MAC, here Office's.
        assertTrue(server.state().sessions.values.any { it.mac() == "00:1d:94:0d:0e:0f" })
    }

    @Test
    fun managesPanelsFromPanelSelection() {
        val login = start(LoginActivity::class.java)
        typeLogin(login, "demo", "demo1234")
        val panels = panelSelection(login)
        tile(panels, "Home").findViewById<View>(R.id.panel_options_block).performClick()
        pick(R.string.v2_samp_set_favorite)
        // The favorite flag is stored on the user-panel link as the string "1".
        waitUntil { link("00:1d:94:0a:0b:0c").get("favorite").asString == "1" }
        // The tile is looked up afresh in each check, since the list may rebind its rows after the
        // change.
        waitUntil { tile(panels, "Home").findViewById<View>(R.id.panel_favorite_icon_image_view).visibility == View.VISIBLE }

        tile(panels, "Office").findViewById<View>(R.id.panel_options_block).performClick()
        pick(R.string.v2_rename)
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(Looper.getMainLooper()).idle()   // its OnShowListener fills in the name and arms the button
        rename.findViewById<EditText>(R.id.panel_name_edit_text)!!.setText("Shop")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a tile named Shop exists, which means the list was refreshed after the
        // rename.
        tile(panels, "Shop")
        // The new name is stored on demo's link, not on the panel itself.
        assertEquals("Shop", link("00:1d:94:0d:0e:0f").get("name").asString)
        // the main screen takes the name this user gave the panel
        tile(panels, "Shop").findViewById<View>(R.id.panel_icon_image_view).performClick()
        val shop = next(panels)
        waitUntil { shop.findViewById<TextView>(R.id.panel_name_text_view).text.toString() == "Shop" }

        // a picture from the gallery becomes the tile's image, kept as <user>_<mac>.jpg
        tile(panels, "Shop").findViewById<View>(R.id.panel_options_block).performClick()
        pick(R.string.v2_setting_change_image)
        pick(R.string.v2_ha_room_choose_from_gallery)
        val picked = Uri.parse("content://media/external/images/media/7")
        // Gives the picked URI readable content of 64 bytes, so the app can open it.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(ByteArray(64)))
        // The gallery request is the latest intent started for a result; answering RESULT_OK with
        // the URI as data stands for the user's choice.
        val request = shadowOf(panels).nextStartedActivityForResult
        shadowOf(panels).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The copied image is named from user id and MAC under FILE_PATH, here
        // demo_00:1d:94:0d:0e:0f.jpg.
        waitUntil { File(PanelSelectionFragment.FILE_PATH, "demo_00:1d:94:0d:0e:0f.jpg").exists() }

        tile(panels, "Shop").findViewById<View>(R.id.panel_options_block).performClick()
        pick(R.string.v2_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the delete drops demo's link on the server.
        waitUntil { link("00:1d:94:0d:0e:0f") == null }
        // Only the Home tile is left in the list.
        waitUntil { panels.findViewById<RecyclerView>(R.id.panel_list).adapter!!.itemCount == 1 }
    }

    @Test
    fun installerLogsInWithInstallerCode() {
        // the Secom flavors show the installer button on the login screen; "us" does not, so the screen is started directly
        val installer = start(SecomInstallerLoginActivity::class.java)
        installer.findViewById<EditText>(R.id.username_text_field).setText("demo")
        installer.findViewById<EditText>(R.id.password_text_field).setText("demo1234")
        installer.findViewById<EditText>(R.id.installer_code_text_field).setText("1111")
        installer.findViewById<View>(R.id.submit_button).performClick()
        // Installer code 1111 is refused: the reminder shows and no activity is started.
        waitUntil { installer.findViewById<View>(R.id.wrong_password_reminder_text_view).visibility == View.VISIBLE }
        assertNull(shadowOf(installer).peekNextStartedActivity())

        installer.findViewById<EditText>(R.id.password_text_field).setText("demo1234")
        // Installer code 7982 is accepted, opening the main screen with a session on the Home
        // panel's MAC.
        installer.findViewById<EditText>(R.id.installer_code_text_field).setText("7982")
        installer.findViewById<View>(R.id.submit_button).performClick()
        assertEquals(MainActivity::class.java, next(installer).javaClass)
        assertTrue(server.state().sessions.values.any { it.mac() == "00:1d:94:0a:0b:0c" })
    }

    /**
     * Casts to FragmentActivity and reads the fragment in fragment_container; the !! fails the
     * test if there is none.
     */
    private fun Activity.supportFragment() =
            (this as android.support.v4.app.FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
}
