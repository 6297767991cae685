package com.garlenex.fourSecure.announcementTab

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.TabsTest
import com.garlenex.fourSecure.allDevicesTab.row
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Announcements tab of the SECOM flavors. */
class AnnouncementTest : TabsTest() {

    /** Whether the row of [title] shows it unread (with the dot; the bold type set with it Robolectric's Paint does not keep). */
    private fun unread(list: RecyclerView, title: String) =
            row(list, title)!!.findViewById<View>(R.id.announcement_unread_image_view).visibility == View.VISIBLE

    @Test
    fun listsAnnouncementsUnreadInBoldAndOpensOne() {
        // the build's flavor ("us") has no Announcements tab: host the tab the way Secom4SecureMainFragment does, in the main screen's container
        val main = login() as FragmentActivity
        // The commit runs later on the main looper, hence the wait for the list.
        main.supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, AnnouncementFragment.newInstance()).commit()
        waitUntil { main.findViewById<RecyclerView>(R.id.announcement_list)?.let { row(it, "Welcome") } != null }
        val list = main.findViewById<RecyclerView>(R.id.announcement_list)
        // Both announcements start unread.
        assertEquals(listOf(true, true), listOf("Maintenance tonight", "Welcome").map { unread(list, it) })
        row(list, "Welcome")!!.performClick()
        // Opening one marks only that one read.
        assertEquals(listOf(true, false), listOf("Maintenance tonight", "Welcome").map { unread(list, it) })
        val detail = next(main)
        assertEquals(listOf("2024-05-01 09:00", "Welcome", "Thanks for choosing us."),
                listOf(R.id.data_time_text_view, R.id.title_text_view, R.id.content_text_view).map { detail.findViewById<TextView>(it).text.toString() })
    }
}
