package com.garlenex.fourSecure.homeTab

import android.app.Activity
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.ByPassActivity
import homeportal.State.arr
import homeportal.State.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class HomeTest : AppTest() {
    private val mac = "00:1d:94:0a:0b:0c"
    private fun area(n: String) = find(arr(server.state().panel(mac), "areas"), "area", n)
    @Before
    fun frameTime() = ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))   // the mode buttons' slide animates from frame to frame

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Logs in and waits until the home tab shows area 1's mode. */
    private fun home(): Activity {
        val main = login()
        waitUntil { text(main, R.id.current_mode_textview).isNotEmpty() && main.findViewById<TextView>(R.id.area2_text_view).hasOnClickListeners() }
        return main
    }

    /** Taps the mode button for [modeRes] and types [pin] on the PIN pad. */
    private fun changeMode(main: Activity, modeRes: Int, pin: String) {
        val tag = main.getString(modeRes)
        // the buttons take clicks again once the last change's answer has come and their slide has ended
        val button = { listOf(R.id.left_button, R.id.center_button, R.id.right_button).map { main.findViewById<android.view.View>(it) }
                .firstOrNull { it.tag == tag && it.hasOnClickListeners() } }
        waitUntil { button() != null }
        button()!!.performClick()
        // the PIN pad; a progress dialog of a poll may have shown after it
        val pad = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<android.view.View>(R.id.button0) != null } }
        waitUntil { pad() != null }
        val keys = mapOf('0' to R.id.button0, '1' to R.id.button1, '2' to R.id.button2, '3' to R.id.button3, '4' to R.id.button4,
                '5' to R.id.button5, '6' to R.id.button6, '7' to R.id.button7, '8' to R.id.button8, '9' to R.id.button9)
        pin.forEach { pad()!!.findViewById<android.view.View>(keys.getValue(it)).performClick() }
    }

    /** Waits until the mode buttons stand still showing [modeRes]: their slide has ended, and a status poll that left
     *  before the change and answered after it (showing the old mode) has been put right by the next poll. */
    private fun shows(main: Activity, modeRes: Int) {
        val mode = main.findViewById<TextView>(R.id.current_mode_textview)
        val buttons = listOf(R.id.left_button, R.id.center_button, R.id.right_button).map { main.findViewById<android.view.View>(it) }
        waitUntil(25000) { mode.visibility == android.view.View.VISIBLE && mode.text == main.getString(modeRes)
                && buttons.count { it.tag != mode.text && it.hasOnClickListeners() } == 2 }
    }

    @Test
    fun armsHomesAndDisarmsAnAreaWithThePin() {
        val main = home()
        changeMode(main, R.string.v2_security_mode_away, "1234")
        waitUntil { area("1")["mode"].asString == "arm" }
        shows(main, R.string.v2_security_mode_away)
        changeMode(main, R.string.v2_security_mode_disarm, "1234")
        waitUntil { area("1")["mode"].asString == "disarm" }
        shows(main, R.string.v2_security_mode_disarm)
        changeMode(main, R.string.v2_security_mode_home, "1234")
        waitUntil { area("1")["mode"].asString == "home" }
    }

    @Test
    fun aWrongPinIsRefused() {
        val main = home()
        changeMode(main, R.string.v2_security_mode_away, "9999")
        waitUntil { dialogText() == main.getString(R.string.v2_mg_pin_wrong) }
        assertEquals("disarm", area("1")["mode"].asString)
    }

    @Test
    fun aZ1PanelGetsTheZ1HomeTab() {
        server.state().panel(mac).addProperty("fw_version", "Z1 1.0.3")
        val main = login() as android.support.v4.app.FragmentActivity
        waitUntil { main.supportFragmentManager.fragments.any { it is Z1HomeFragment } }
    }

    @Test
    fun anOpenZoneOffersTheOneTimeBypass() {
        val main = home()
        main.findViewById<TextView>(R.id.area2_text_view).performClick()   // the garage door is open
        changeMode(main, R.string.v2_security_mode_away, "1234")
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text2)?.text?.toString() == main.getString(R.string.v2_mg_security_mode_change_fault_one_time_bypass) }
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.ok_button).performClick()
        val bypass = shadowOf(main).nextStartedActivity
        assertEquals(ByPassActivity::class.java.name, bypass.component!!.className)
        assertNotNull(bypass.getSerializableExtra("fault_array"))
        shadowOf(main).receiveResult(bypass, Activity.RESULT_OK, null)   // the user bypassed the zone
        waitUntil { area("2")["mode"].asString == "arm" }
    }

    @Test
    fun showsPanelAndDoorFaults() {
        server.state().panel(mac).getAsJsonObject("status").addProperty("battery", "main.lowbattery")
        val main = home()
        waitUntil { text(main, R.id.total_dc_count_textview) == "2" && text(main, R.id.panel_status_textview) == "1" }
        assertEquals("1", text(main, R.id.dc_status_textview))   // the garage door
        main.findViewById<android.view.View>(R.id.dc_status_icon).performClick()
        assertEquals("Garage door\n", dialogText())
    }
}
