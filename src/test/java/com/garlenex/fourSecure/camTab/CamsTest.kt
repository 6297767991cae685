package com.garlenex.fourSecure.camTab

import android.Manifest
import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.google.gson.JsonObject
import homeportal.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Cameras tab against the HomePortal stand-in (seed with two IP cameras, an IR camera, a door lock). */
class CamsTest : AppTest() {
    override val seed = "src/test/resources/cams/seed.json"

    /** Logs in and opens the Cameras tab; returns the main activity. */
    private fun camsTab(): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = login()
        waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 0 }
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { shadowOf(it.icon).createdFromResId == R.drawable.tab_cam }.select()
        return main
    }

    private fun cams(main: Activity) = (main as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<IPCamDeviceFragment>().single().childFragmentManager.fragments.filterIsInstance<P2PCameraDeviceFragment>()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays [v] out on a tall screen (Robolectric draws nothing by itself) and returns it. */
    fun <T : View> laidOut(v: T): T {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 6000)
        return v
    }

    fun camera(sid: String): JsonObject = State.find(server.state().panels()[0].asJsonObject.getAsJsonArray("devices"), "device_id", sid)

    @Test
    fun camsTabListsIRCamerasAndConnectsEachIPCameraCell() {
        val main = camsTab()
        waitUntil { cams(main).count { it.view!!.visibility == View.VISIBLE && it.view!!.findViewById<View>(R.id.play).visibility == View.VISIBLE } == 2 }
        val cells = cams(main).filter { it.view!!.visibility == View.VISIBLE }
        assertEquals(listOf("Front cam", "Door VDP"), cells.map { it.view!!.findViewById<TextView>(R.id.name_text_view).text.toString() })
        // the relay's frames reach each cell
        waitUntil { cells.all { (it.view!!.findViewById<ImageView>(R.id.mjpeg_view).drawable) != null } }

        main.findViewById<View>(R.id.ircams_text_view).performClick()
        val irList = main.findViewById<View>(R.id.ircams_recycler_view)
        waitUntil { irList.visibility == View.VISIBLE && "Porch IR" in texts(laidOut(irList)) }
    }
}
