/*
 * Drives the Events tab end to end under Robolectric against the test server's state. Each test
 * logs in, selects the tab and waits for the seeded events, then acts on the views and asserts
 * either on what the list shows or on the server's JSON. The helpers read and change the first
 * panel's events array directly, so a test can add an event or check that one was marked read or
 * removed. The list is read back through shown, which lays out the recycler view and turns each
 * child into its section date or its event title, in list order.
 */
package com.garlenex.fourSecure.eventTab

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.TabsTest
import com.garlenex.fourSecure.allDevicesTab.laidOut
import com.garlenex.fourSecure.allDevicesTab.row
import com.garlenex.fourSecure.allDevicesTab.selectTab
import com.garlenex.fourSecure.allDevicesTab.texts
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The Events tab: browsing in date sections, paging, pull-to-refresh, an event's detail and deleting. */
class EventsTest : TabsTest() {

    /**
     * Finds an event by id in the first panel's events array on the server. It returns null once
     * the event is gone, which is what deletesAnEvent waits for.
     */
    private fun event(id: String): JsonObject? =
            server.state().panels()[0].asJsonObject["events"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == id }

    /**
     * Logs in and selects the Events tab. The second wait holds until a "Panic" row is listed, so
     * callers always start with the first page already loaded.
     */
    private fun eventsTab(): FragmentActivity {
        val main = login() as FragmentActivity
        waitUntil { selectTab(main, -1); true }
        waitUntil { row(list(main), "Panic") != null }
        return main
    }

    /** Opens the event [title] from the list; its detail's view. */
    private fun detail(main: FragmentActivity, title: String): View {
        // The `!!` fails at once if no row shows the title. The detail fragment is then looked up
        // by its tag, and the wait on its view keeps the caller from reading views that are not
        // inflated yet.
        row(list(main), title)!!.performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("EVENT_DETAIL")?.view != null }
        return main.supportFragmentManager.findFragmentByTag("EVENT_DETAIL")!!.view!!
    }

    private fun list(main: Activity) = main.findViewById<RecyclerView>(R.id.events_recycler_view)

    /** Section dates and event titles, as listed. */
    private fun shown(main: Activity) = laidOut(list(main)).let { l ->
        (0 until l.childCount).map { (l.getChildAt(it).findViewById<TextView>(R.id.section_text) ?: l.getChildAt(it).findViewById(R.id.event_description_text_view)).text.toString() }
    }

    /** Taps the filter [id] and waits until the list shows [expected]. */
    private fun filter(main: Activity, id: Int, vararg expected: String) {
        // The wait compares the whole list with expected, so a filter that leaves an extra row or
        // section keeps it waiting until it times out.
        main.findViewById<TextView>(id).performClick()
        waitUntil { shown(main) == expected.toList() }
    }

    /**
     * Appends while holding the state object's monitor, so the change does not interleave with
     * other code that synchronizes on that object. Every added event gets type 3401 and source
     * USER, its title in cid_trans, and the same value in both time fields.
     */
    private fun addEvent(id: String, time: String, title: String) = synchronized(server.state()) {
        server.state().panels()[0].asJsonObject["events"].asJsonArray.add(JsonObject().apply {
            listOf("id" to id, "event_type" to "3401", "time" to time, "event_time" to time, "cid_source" to "USER", "cid_trans" to title).forEach { (k, v) -> addProperty(k, v) }
        })
    }

    @Test
    fun browsesAllMediaAlarmAndDateEventsInDateSectionsWithPagingAndPullToRefresh() {
        // Adds 120 older events, five a day, counting days down from 30 April. For example, i = 0
        // gives "2024-04-30 04:00:00", i = 7 gives "2024-04-29 02:00:00" and i = 119 gives
        // "2024-04-07 00:00:00"; ids run from 500 to 619.
        for (i in 0 until 120) addEvent("${500 + i}", "2024-04-%02d 0%d:00:00".format(30 - i / 5, 4 - i % 5), "Old $i")   // older ones, 5 a day
        val main = eventsTab()
        // The newest date comes first, and each date header comes before its events, newest first.
        // "Old 0" is the latest of the added events, so it leads the 30 April section.
        assertEquals(listOf("2024-05-02", "Panic", "Picture taken", "2024-05-01", "Burglary", "Armed away", "2024-04-30", "Old 0"), shown(main).take(8))
        val events = list(main).adapter!!
        assertEquals(100 + 22, events.itemCount)   // the first 5 pages of 20, and a section per date
        // Scrolling far past the end makes the list load more. 124 events with 26 date headers is
        // all of them: the 4 seeded events, the 120 added ones, and 2 May and 1 May plus 24 April
        // dates from the 30th down to the 7th.
        list(main).scrollBy(0, 1000000)
        waitUntil { events.itemCount == 124 + 26 }   // scrolled to the end: the next pages
        // Scrolling to the last position makes the oldest added event a laid-out child, so its
        // text can be found.
        list(main).scrollToPosition(events.itemCount - 1)
        assertTrue(texts(laidOut(list(main))).contains("Old 119"))

        // Each filter is checked against the whole list: media keeps only the picture event, and
        // alarm keeps only Panic and Burglary with their dates.
        filter(main, R.id.media_text_view, "2024-05-02", "Picture taken")
        filter(main, R.id.alarm_text_view, "2024-05-02", "Panic", "2024-05-01", "Burglary")
        main.findViewById<TextView>(R.id.date_text_view).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's month is zero based, so updateDate(2024, 4, 1) selects 1 May 2024, and
        // afterwards the list holds only that day's events.
        picker.updateDate(2024, 4, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shown(main) == listOf("2024-05-01", "Burglary", "Armed away") }

        // a new event of that day; pulling the list down shows it
        addEvent("600", "2024-05-01 23:00:00", "Tamper")
        // Robolectric runs no view animation, so a pull never reaches the end of the spinner's; call what the finished pull calls
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new 23:00 event lists above the earlier events of the same day, and the date filter
        // still applies after the refresh.
        waitUntil { shown(main) == listOf("2024-05-01", "Tamper", "Burglary", "Armed away") }
    }

    @Test
    fun aNewEventAtThePanelShowsUpThroughTheLiveChannel() {
        val main = eventsTab()
        // The panel change is only raised once the app has a live connection to the server, so the
        // notice has a client to reach.
        waitUntil { server.liveClients() > 0 }
        // Raises a change for the first panel's mac with the kind "REPORT", passing a block that
        // adds the event. The test then expects it at the top of the list with no refresh or
        // scroll.
        server.panelChanged(server.state().panels()[0].asJsonObject["mac"].asString, "REPORT", null) { addEvent("601", "2024-05-03 07:00:00", "Tamper") }
        waitUntil { shown(main).take(2) == listOf("2024-05-03", "Tamper") }
    }

    @Test
    fun opensAnEventWithItsPicturesDownloadsOnePlaysAVideoAndShowsWhereAnEventHappened() {
        // The test checks that the player is given this URL as its source. ShadowMediaPlayer is
        // told its duration further down.
        val video = "http://127.0.0.1/v/c2.mp4"
        addEvent("105", "2024-05-02 10:30:00", "Video taken")
        // Turns the added event into a media event with a single video, so its detail plays a
        // video instead of showing pictures.
        event("105")!!.apply { addProperty("event_type", "media"); add("video_list", JsonArray().apply { add(video) }) }
        val main = eventsTab()
        val detail = detail(main, "Picture taken")
        assertEquals("Picture taken", detail.findViewById<TextView>(R.id.name_text_view).text.toString())
        // Opening a detail marks the event read on the server. Here that is 103, the "Picture
        // taken" event just opened.
        waitUntil { event("103")!!["read"].asString == "1" }
        // After one tap on next, the previous arrow is visible and the next arrow is invisible, so
        // the picture now shown is the event's last.
        detail.findViewById<View>(R.id.next_image).performClick()
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(R.id.prev_image, R.id.next_image).map { detail.findViewById<View>(it).visibility })

        // Permissions, mounted storage and legacy storage are all set before the tap, so the
        // download can be enqueued.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setIsExternalStorageLegacy(true)   // as a device gives the app (target SDK 28)
        detail.findViewById<View>(R.id.downloadButton).performClick()
        val downloads = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The newest request in the DownloadManager shadow must be for the picture on screen, the
        // event's second one.
        assertEquals("http://127.0.0.1/p/c1_2.jpg", shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())

        // Goes back to the list before opening the video event. The media info is registered
        // before the detail creates its player, so the shadow knows the source's duration.
        main.supportFragmentManager.popBackStackImmediate()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), ShadowMediaPlayer.MediaInfo(5000, 10))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the player the detail creates, so the test can check what it plays.
        ShadowMediaPlayer.setCreateListener { _, p -> player = p }
        val playing = detail(main, "Video taken")
        // Robolectric's window makes no surfaces: tell the view's holder its surface came, as a device's window does
        shadowOf(playing.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder.let { h -> h.callbacks.forEach { it.surfaceCreated(h) } }
        // Waits until playback has really started and the video controller has been added as the
        // container's last child.
        waitUntil { player!!.isReallyPlaying && playing.findViewById<ViewGroup>(R.id.videoSurfaceContainer).let { it.getChildAt(it.childCount - 1) is VideoControllerView } }
        assertEquals(DataSource.toDataSource(video), player!!.dataSource)

        main.supportFragmentManager.popBackStackImmediate()
        // Panic opens a map screen. Its area text must start with the north coordinate, and the
        // event must be marked read as 104.
        row(list(main), "Panic")!!.performClick()
        val map = next(main)
        waitUntil { event("104")!!["read"].asString == "1" }
        assertTrue(map.findViewById<TextView>(R.id.area_zone_text_view).text.startsWith("N: 25° 1'"))
    }

    @Test
    fun anEventsDetailStillShowsTheEventAfterTheScreenTurns() {
        val main = eventsTab()
        detail(main, "Picture taken")
        // Recreates the activity as a turn of the screen does. The detail must come back under its
        // tag and still show the same event.
        val turned = recreate(main) as FragmentActivity
        waitUntil { turned.supportFragmentManager.findFragmentByTag("EVENT_DETAIL")?.view != null }
        val detail = turned.supportFragmentManager.findFragmentByTag("EVENT_DETAIL")!!.view!!
        assertEquals("Picture taken", detail.findViewById<TextView>(R.id.name_text_view).text.toString())
    }

    @Test
    fun anEventsMapStillShowsWhereItHappenedAfterTheScreenTurns() {
        val main = eventsTab()
        row(list(main), "Panic")!!.performClick()
        // The map screen is recreated right after it opens and must still show where the event
        // happened.
        val map = recreate(next(main))
        assertTrue(map.findViewById<TextView>(R.id.area_zone_text_view).text.startsWith("N: 25° 1'"))
    }

    @Test
    fun aMediaEventsPicturesStillListAfterTheScreenTurns() {
        swapFlavor(object : Flavor4SecureUSFlavor() { override fun shouldShowAlarmEventSegment() = false })   // as the Climax flavors: a media event lists its pictures
        val main = eventsTab()
        row(list(main), "Picture taken")!!.performClick()
        // Two media items are listed for the picture event. The wait is repeated after recreation
        // because the restored list fills again.
        waitUntil { main.findViewById<ListView>(R.id.media_list_view)?.adapter?.count == 2 }
        val turned = recreate(main) as FragmentActivity
        waitUntil { turned.findViewById<ListView>(R.id.media_list_view)?.adapter?.count == 2 }
        val media = turned.supportFragmentManager.fragments.first { it is MediaEventFragment }.view!!
        // The media fragment's date view shows the event's time of day.
        assertEquals("10:15:00", media.findViewById<TextView>(R.id.date_text_view).text.toString())
    }

    @Test
    fun deletesAnEvent() {
        swapFlavor(object : Flavor4SecureUSFlavor() { override fun isEnableDeleteEvents() = true })   // no shipped flavor enables it
        val main = eventsTab()
        // The long press opens an item menu whose first entry must be the delete string. Clicking
        // it brings up a confirmation, and its positive button deletes.
        row(list(main), "Armed away")!!.performLongClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.v2_delete), menu.listView.adapter.getItem(0).toString())
        shadowOf(menu).clickOnItem(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both the server's copy and the list row must be gone, while an event of the same day
        // stays listed.
        waitUntil { event("101") == null && row(list(main), "Armed away") == null }
        assertTrue(row(list(main), "Burglary") != null)
    }
}
