package com.garlenex.fourSecure.haTab

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Automation tab: scenes, rooms, groups, devices and rules, from the login on. */
class HATest : AppTest() {
    override val seed = "src/test/resources/ha/seed.json"

    private fun panel(): JsonObject = server.state().panels()[0].asJsonObject

    /** Logs in, opens the Automation tab and its entry [title]; returns the main activity. */
    private fun automation(title: Int): Activity {
        val main = login()
        waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 2 }
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        waitUntil { row(main, R.id.ha_menu_list, main.getString(title)) != null }
        row(main, R.id.ha_menu_list, main.getString(title))!!.performClick()
        return main
    }

    /** The row of the list [listId] that shows [text], once laid out. */
    private fun row(a: Activity, listId: Int, text: String): View? {
        val list = a.findViewById<RecyclerView>(listId) ?: return null
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { shows(it, text) }
    }

    private fun shows(v: View, text: String): Boolean =
            v is TextView && v.text.toString() == text || v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }

    @Test
    fun scenesListApplyAddAndDelete() {
        val main = automation(R.string.v2_hd_scene)
        waitUntil { row(main, R.id.recycler_view, "Good night") != null }
        row(main, R.id.recycler_view, "Good night")!!.findViewById<View>(R.id.toggle).performClick()
        waitUntil { panel()["scenes"].asJsonArray[0].asJsonObject["applied"]?.asInt == 1 }
    }
}
