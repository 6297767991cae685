package com.garlenex.fourSecure.favoritesTab

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.TabsTest
import com.garlenex.fourSecure.allDevicesTab.listShowing
import com.garlenex.fourSecure.allDevicesTab.row
import com.garlenex.fourSecure.allDevicesTab.selectTab
import com.garlenex.fourSecure.flavor.Flavor4ControlClimaxFlavor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The Favorites tab of the 4Control app: devices and scenes starred on their rows, at most five. */
class FavoritesTest : TabsTest() {

    override val seed = "src/test/resources/ha/seed.json"   // its devices are automation devices, the ones the 4Control app lists

    /** Opens the Automation tab's entry [title] and stars the rows showing [names]; goes back to the entries. */
    private fun star(main: Activity, title: Int, vararg names: String) {
        waitUntil { listShowing(main, main.getString(title)) != null }
        // Taps the entry row itself, inside the list that shows it.
        row(listShowing(main, main.getString(title))!!, main.getString(title))!!.performClick()
        waitUntil { listShowing(main, names[0]) != null }
        val list = listShowing(main, names[0])!!
        // Each tap toggles the row's star. Six stars in all (one scene and five devices) goes one
        // over the limit of five.
        names.forEach { row(list, it)!!.findViewById<CheckBox>(R.id.favorite_checkbox).performClick() }
        // Back returns to the Automation entries, so the next star call finds its entry row.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun listsTheDevicesAndScenesStarredOnTheirRowsUpToFive() {
        swapFlavor(Flavor4ControlClimaxFlavor())
        val main = login()
        star(main, R.string.v2_hd_scene, "Good night")
        star(main, R.string.v2_hd_automation_device, "Lamp", "Dimmer", "Blind", "Bulb", "Meter")
        // The sixth star, Meter, is refused with the limit dialog.
        assertEquals(main.getString(R.string.v2_mg_max_limit_reached), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        waitUntil { selectTab(main, 1); true }
        waitUntil { listShowing(main, "Good night") != null && listShowing(main, "Bulb") != null }
        val favorites = listShowing(main, "Good night")!!
        // Good night, Lamp, Dimmer, Blind and Bulb. Meter's refused star left it out.
        assertEquals(5, favorites.childCount)
        assertEquals(null, row(favorites, "Meter"))
    }
}
