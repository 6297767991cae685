/*
 * Covers sign-up and panel linking in RegisterUserActivity, which swaps fragments in
 * fragment_container; the helpers type into and click views of whichever fragment is there at that
 * moment. A test fills the new-user page and submits it. It then checks the page that follows or
 * the refusing dialog, together with the users, panels and links the server holds.
 */
package com.garlenex.fourSecure.register

import android.app.Activity
import android.content.DialogInterface
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.login.LoginActivity
import com.garlenex.fourSecure.login.panelSelection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

class RegisterTest : AppTest() {
    override val seed = "src/test/resources/account/seed.json"

    /**
     * The fragment now in the container; the !! fails the test when the activity has none yet.
     */
    private fun screen(a: Activity) = (a as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    /**
     * Looks ids up only inside the current fragment's view.
     */
    private fun type(a: Activity, id: Int, text: String) = screen(a).view!!.findViewById<EditText>(id).setText(text)
    private fun click(a: Activity, id: Int) = screen(a).view!!.findViewById<View>(id).performClick()

    /** The shown dialog saying [res]; its OK pressed. */
    private fun dialogSaying(res: Int): AlertDialog {
        val text = RuntimeEnvironment.getApplication().getString(res)
        // Waits until some dialog that is still showing has [res]'s text as its message.
        waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text } }
        // Then takes the newest dialog with that text, presses its positive button and returns it
        // for the caller to inspect.
        val d = ShadowDialog.getShownDialogs().last { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text } as AlertDialog
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return d
    }

    /** Fills the new-user page (RegisterUserFragment2) and submits it. */
    private fun submitNewUser(reg: Activity, id: String, mac: String) {
        // The first page only leads on; the new-user page comes after next_button.
        click(reg, R.id.next_button)
        waitUntil { screen(reg) is RegisterUserFragment2 }
        type(reg, R.id.username_text_field, id)
        type(reg, R.id.password_text_field, "secret123")
        type(reg, R.id.confirm_password_text_field, "secret123")
        type(reg, R.id.email_text_field, "$id@example.com")
        // The MAC's three parts go into the last three fields, so "12:34:56" gives 12, 34 and 56,
        // and the server then holds panel 00:1d:94:12:34:56; a MAC with more than three parts
        // fails on the index.
        mac.split(":").forEachIndexed { i, part -> type(reg, listOf(R.id.mac_address_4, R.id.mac_address_5, R.id.mac_address_6)[i], part) }
        type(reg, R.id.device_name_text_field, "Cottage")
        // Terms are agreed before submitting.
        screen(reg).view!!.findViewById<CheckBox>(R.id.agree_terms_checkBox).isChecked = true
        click(reg, R.id.submit_button)
    }

    @Test
    fun registersNewUserWithPanelThenLogsIn() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.new_user_button).performClick()
        val reg = next(login)
        submitNewUser(reg, "newuser1", "12:34:56")
        waitUntil { screen(reg) is RegisterUserFragmentFinished }
        val state = server.state()
        // The registering user becomes master of the new panel, stored as "1" on the link.
        assertEquals("1", state.link(state.user("newuser1"), "00:1d:94:12:34:56").get("master").asString)

        // next_button on the finished page closes the activity, leaving the login screen to log in
        // as the new user.
        click(reg, R.id.next_button)
        assertTrue(reg.isFinishing)
        typeLogin(login, "newuser1", "secret123")
        assertEquals(MainActivity::class.java, next(login).javaClass)
    }

    @Test
    fun refusesTakenIdAndBadMac() {
        // Started directly with the login entry and the panel type, the same arguments newIntent
        // takes for that route.
        val reg = start(RegisterUserActivity::class.java, RegisterUserActivity.newIntent(RuntimeEnvironment.getApplication(),
                RegisterUserActivity.RegisterUserEntry.LOGIN, RegisterUserActivity.RegisterType.PANEL))
        submitNewUser(reg, "demo", "12:34:56")
        // demo already exists in the seed, so the id is refused and the form stays filled.
        dialogSaying(R.string.v2_mg_name_exists_try_another)
        type(reg, R.id.username_text_field, "newuser2")
        // A part that is not hex makes the MAC invalid.
        type(reg, R.id.mac_address_6, "zz")
        click(reg, R.id.submit_button)
        dialogSaying(R.string.v2_mg_registration_wrong_mac)
        // Neither refusal created the user on the server.
        assertNull(server.state().user("newuser2"))
        // The page stays on the form after both refusals.
        assertTrue(screen(reg) is RegisterUserFragment2)
    }

    @Test
    fun registersNewUserWithDoorbell() {
        // the "us" login registers panels only (registerTypeBeforeLogin); the VDP flavors start the same activity with VDP
        val reg = start(RegisterUserActivity::class.java, RegisterUserActivity.newIntent(RuntimeEnvironment.getApplication(),
                RegisterUserActivity.RegisterUserEntry.LOGIN, RegisterUserActivity.RegisterType.VDP))
        submitNewUser(reg, "vdpuser1", "aa:bb:cc")
        waitUntil { screen(reg) is RegisterUserFragmentFinished }
        // A VDP registration records the device type on the server's panel and links the panel as
        // the user's first.
        assertEquals("VDP", server.state().panel("00:1d:94:aa:bb:cc").get("type").asString)
        assertEquals("00:1d:94:aa:bb:cc", server.state().user("vdpuser1").getAsJsonArray("panels")[0].asJsonObject.get("mac").asString)
    }

    @Test
    fun linksAnotherPanelFromPanelSelection() {
        val login = start(LoginActivity::class.java)
        login.findViewById<CheckBox>(R.id.remember_me_checkBox).isChecked = true
        typeLogin(login, "demo", "demo1234")
        val panels = panelSelection(login)
        panels.findViewById<View>(R.id.add_panel_image_view).performClick()
        val reg = next(panels)
        click(reg, R.id.next_button)
        // From panel selection the flow skips the user page and asks only for the panel's MAC and
        // name.
        waitUntil { screen(reg) is RegisterLinkPanelInfoFragment }
        listOf(R.id.mac_address_4 to "11", R.id.mac_address_5 to "22", R.id.mac_address_6 to "33", R.id.device_name_text_field to "Cabin")
                .forEach { (id, text) -> type(reg, id, text) }
        click(reg, R.id.submit_button)
        waitUntil { screen(reg) is RegisterUserFragmentFinished }
        // The name given is stored on demo's link to the new panel.
        assertEquals("Cabin", server.state().link(server.state().user("demo"), "00:1d:94:11:22:33").get("name").asString)
    }
}
