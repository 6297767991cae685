/*
 * Checks the main screen reached by logging in. It covers which main fragment and how many tabs
 * each flavor and panel type gets, the drawer's user and panel texts, the offline blocker, the
 * unread-events badge, the startup page choice, and a live mode push. Most tests edit the seeded
 * panel in the server's state before logging in, so the app's first answers already carry the
 * change. Tests that switch flavor restore the previous one in finally, so later tests run with
 * the default.
 */
package com.garlenex.fourSecure

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.allDevicesTab.useFlavor
import com.garlenex.fourSecure.drawerMenu.startup.StartupFragment
import com.garlenex.fourSecure.flavor.FlavorSecomMergeFlavor
import com.garlenex.fourSecure.homeTab.HomeFragment
import com.garlenex.fourSecure.mainfragment.FourDoorClimaxMainFragment
import com.garlenex.fourSecure.mainfragment.FourDoorSecomMainFragment
import com.garlenex.fourSecure.mainfragment.Secom4SecureMainFragment
import homeportal.State.arr
import homeportal.State.find
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    private val mac = "00:1d:94:0a:0b:0c"
    /**
     * The panel this MAC names in the server's state. Edits to the returned object change what the
     * server answers.
     */
    private fun panel() = server.state().panel(mac)
    /**
     * A missing view throws here. Inside waitUntil that only counts as not yet, and the error is
     * rethrown if time runs out.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun tabs(a: Activity) = a.findViewById<TabLayout>(R.id.tabs)

    @Test
    fun showsTheFlavorsTabsAndTheDrawerWithUserAndPanel() {
        val main = login()
        // The tabs and both drawer texts fill in only after the login's answers arrive, so all
        // three are awaited before asserting.
        waitUntil { tabs(main).tabCount > 0 && text(main, R.id.email_text_view).isNotEmpty() && text(main, R.id.panel_name_text_view).isNotEmpty() }
        assertEquals(5, tabs(main).tabCount)   // home, all devices, automation, cams, events
        assertTrue((main as FragmentActivity).supportFragmentManager.fragments.any { it is HomeFragment })
        assertEquals("demo@example.com", text(main, R.id.email_text_view))
        assertEquals("Home", text(main, R.id.panel_name_text_view))
    }

    @Test
    fun aVideoDoorPanelOpensTheFourDoorMainScreen() {
        // Set before login so the first panel answer already reports the video door type.
        panel().addProperty("xml_version", "6")
        val main = login() as FragmentActivity
        assertTrue(main.supportFragmentManager.fragments.any { it is FourDoorClimaxMainFragment })
    }

    @Test
    fun theSecomFlavorOpensItsMainScreensWithTheSecomZ1Home() {
        // useFlavor returns the flavor in force before, and finally puts it back even when an
        // assertion fails.
        val us = useFlavor(FlavorSecomMergeFlavor())
        try {
            val main = login() as FragmentActivity
            waitUntil { main.supportFragmentManager.fragments.any { it is SecomZ1HomeFragment } }
            assertTrue(main.supportFragmentManager.fragments.any { it is Secom4SecureMainFragment })
            assertEquals(5, tabs(main).tabCount)   // security, automation, cams, events, announcements
            // A second login in the same test starts a fresh login screen. The panel now reports
            // type 6, which gives the other main fragment with three tabs.
            panel().addProperty("xml_version", "6")
            val vdp = login() as FragmentActivity
            assertTrue(vdp.supportFragmentManager.fragments.any { it is FourDoorSecomMainFragment })
            assertEquals(3, tabs(vdp).tabCount)   // cams, events, announcements
        } finally { useFlavor(us) }
    }

    @Test
    fun theSecomZ1HomeRefusesHomeWhileArmed() {
        val us = useFlavor(FlavorSecomMergeFlavor())
        try {
            find(arr(panel(), "areas"), "area", "1").addProperty("mode", "arm")
            val main = login()
            // Compares the resource the right button's drawable was made from. The check is
            // null-safe, so it stays false until the button and its image exist.
            val armOn = { main.findViewById<android.widget.ImageView>(R.id.right_button)?.drawable?.let { org.robolectric.Shadows.shadowOf(it).createdFromResId } == R.drawable.mode_arm_on }
            // Tapping only once the armed mode is showing makes sure the refusal comes from the
            // armed state, not from a screen still loading.
            waitUntil { armOn() }
            main.findViewById<View>(R.id.left_button).performClick()
            assertEquals(main.getString(R.string.v2_mg_op_not_allowed_system_armed), alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString())
        } finally { useFlavor(us) }
    }

    @Test
    fun anOfflinePanelIsBlockedUntilItComesBack() {
        panel().addProperty("online", "false")
        val main = login()
        val blocker = main.findViewById<View>(R.id.offline_blocker)
        waitUntil { blocker.visibility == View.VISIBLE }
        // The server's threads read the state while serving, so the change is made under its lock.
        synchronized(server.state()) { panel().addProperty("online", "true") }
        // The longer timeout leaves room for the app's next check of the panel to see it online.
        waitUntil(25000) { blocker.visibility == View.GONE }
    }

    @Test
    fun unreadEventsShowOnTheEventsTabUntilVisited() {
        val main = login()
        val badge = main.findViewById<View>(R.id.badge)
        waitUntil { badge.visibility == View.VISIBLE }
        // The seed holds two unread events.
        assertEquals("2", text(main, R.id.badge_textview))
        tabs(main).getTabAt(4)!!.select()
        // The badge hides as soon as the tab is selected, without waiting on the server.
        assertEquals(View.INVISIBLE, badge.visibility)
        tabs(main).getTabAt(0)!!.select()   // leaving the events tab marks them read
        // The read flags are checked on the server, since marking happens by request after the tab
        // is left.
        waitUntil { arr(panel(), "events").all { it.asJsonObject["read"].asString == "1" } }
    }

    @Test
    fun theStartupPageChosenInTheDrawerOpensAtTheNextLogin() {
        val main = login()
        waitUntil { tabs(main).tabCount > 0 }
        main.findViewById<View>(R.id.startup).performClick()
        val startup = next(main)
        startup.findViewById<View>(R.id.startup_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Finds the position whose item is the EVENT page's text, so the test does not depend on
        // the list order.
        val events = (0 until list.adapter.count).first { list.adapter.getItem(it) == StartupFragment.StartupPage.EVENT.toString() }
        list.performItemClick(null, events, events.toLong())
        val again = login()
        waitUntil { tabs(again).tabCount > 0 }
        // Tab 4 is events, so the saved choice outlived the first session.
        assertEquals(4, tabs(again).selectedTabPosition)
    }

    @Test
    fun aModeChangeOnTheServerRefreshesTheOpenHomeTab() {
        val main = login()
        val away = main.getString(R.string.v2_security_mode_away)
        waitUntil { main.findViewById<TextView>(R.id.current_mode_textview).text.isNotEmpty() }
        val mode = main.findViewById<TextView>(R.id.current_mode_textview)
        // A push sent before the app joins would be lost.
        waitUntil { server.liveClients() > 0 }   // the app has joined the socket.io channel
        // Sets area 1 to arm and pushes MODE_CHANGE. The home tab should then show arm as the away
        // text.
        server.panelChanged(mac, "MODE_CHANGE", null) { find(arr(it, "areas"), "area", "1").addProperty("mode", "arm") }
        waitUntil { mode.text.toString() == away }
    }
}
