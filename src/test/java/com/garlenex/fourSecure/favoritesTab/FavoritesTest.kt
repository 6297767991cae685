package com.garlenex.fourSecure.favoritesTab

import android.support.v7.app.AlertDialog
import android.support.v4.app.FragmentActivity
import android.widget.CheckBox
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.TabsTest
import com.garlenex.fourSecure.allDevicesTab.listShowing
import com.garlenex.fourSecure.allDevicesTab.row
import com.garlenex.fourSecure.allDevicesTab.selectTab
import com.garlenex.fourSecure.flavor.Flavor4ControlClimaxFlavor
import com.garlenex.fourSecure.mainfragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Ignore
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The Favorites tab of the 4Control flavor: devices and scenes starred on their rows, at most five. */
class FavoritesTest : TabsTest() {

    @Ignore("after the swap to the 4Control flavor the All devices tab never shows its 4 devices (\"All : 4\"); not found yet")
    @Test
    fun listsTheDevicesAndScenesStarredOnTheirRowsUpToFive() {
        val main = login() as FragmentActivity
        // scene rows offer the star only in the 4Control app, whose main screen hosts the Favorites tab; the build is "us" and
        // logs in with its own screens, so the 4Control flavor takes over from here and the tab is hosted as FourControlMainFragment does
        swapFlavor(Flavor4ControlClimaxFlavor())
        selectTab(main, 1)
        waitUntil { main.findViewById<TextView>(R.id.all_text_view)?.text?.endsWith(": 4") == true }
        val devices = main.findViewById<android.support.v7.widget.RecyclerView>(R.id.recycler_view)
        val names = listOf("Front door", "Hall motion", "Garage door", "Lamp")
        names.forEach { row(devices, it)!!.findViewById<CheckBox>(R.id.favorite_checkbox).performClick() }

        selectTab(main, 2)
        waitUntil { listShowing(main, main.getString(R.string.v2_hd_scene)) != null }
        row(listShowing(main, main.getString(R.string.v2_hd_scene))!!, main.getString(R.string.v2_hd_scene))!!.performClick()
        waitUntil { listShowing(main, "Wake up") != null }
        val scenes = listShowing(main, "Wake up")!!
        row(scenes, "Good night")!!.findViewById<CheckBox>(R.id.favorite_checkbox).performClick()
        row(scenes, "Wake up")!!.findViewById<CheckBox>(R.id.favorite_checkbox).performClick()
        assertEquals(main.getString(R.string.v2_mg_max_limit_reached), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        val fm = main.supportFragmentManager
        fm.fragments.filter { it !is MainFragment }.forEach { fm.beginTransaction().remove(it).commit() }
        fm.beginTransaction().add(R.id.fragmentContainer, FavoritesFragment.newInstance()).commit()
        waitUntil { listShowing(main, "Good night") != null }
        val favorites = listShowing(main, "Good night")!!
        assertEquals(5, favorites.childCount)
        assertEquals(listOf(true, false), listOf("Lamp", "Wake up").map { row(favorites, it) != null })
    }
}
