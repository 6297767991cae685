/*
 * Robolectric tests of the healthcare tab. Each test logs in, selects the tab and waits for the
 * device list, then opens a device's history screen from the intent the main activity started.
 * From that screen a test can open the user-choice screen with `users()`. Robolectric only records
 * started activities, so each test builds them itself and hands results back by hand with
 * `receiveResult`. Some tests use `recreate()` to check that both screens keep their data when the
 * screen turns.
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.allDevicesTab.TabsTest
import com.garlenex.fourSecure.allDevicesTab.row
import com.garlenex.fourSecure.allDevicesTab.selectTab
import com.garlenex.fourSecure.allDevicesTab.texts
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Healthcare tab of a ZX panel: medical devices with their last records, a device's history, its users. */
class HealthCareTest : TabsTest() {
    override val seed = "src/test/resources/tabs/zx-seed.json"

    /** Logs in, opens the Healthcare tab and the blood pressure meter's history. */
    private fun history(): ActivityController<HCDeviceDetailActivity> {
        val main = login()
        waitUntil { selectTab(main, -3); true }   // a ZX panel's tabs: all devices, automation, healthcare, cams, events
        // The safe call copes with the list view not existing yet, so the wait ends only once a
        // row titled "Blood pressure" is shown.
        waitUntil { main.findViewById<RecyclerView>(R.id.recycler_view)?.let { row(it, "Blood pressure") } != null }
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The row must show the user and the newest record. 121 / 79 / 66 is also the last of the
        // two history lines checked in the first test.
        assertTrue(texts(row(list, "Blood pressure")!!).containsAll(listOf("Alice", "121", "79", "66")))
        row(list, "Blood pressure")!!.performClick()
        // Peeking leaves the recorded intent in place. The next line then takes it to build and
        // set up the detail activity.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(HCDeviceDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** From the history screen, opens the user choice; returns it with its user list filled. */
    private fun users(detail: Activity): Activity {
        detail.findViewById<View>(R.id.edit_button).performClick()
        // Peeking here keeps the for-result entry queued. The tests later take that same entry
        // with `nextStartedActivityForResult` and pass its intent to `receiveResult`.
        val users = start(HCUserSelectActivity::class.java, shadowOf(detail).peekNextStartedActivityForResult().intent)
        waitUntil { row(users.findViewById(R.id.recycler_view), "Bob") != null }
        return users
    }

    @Test
    fun listsLastRecordsAndShowsTheHistoryOfTheChosenUser() {
        val detail = history()
        val history = detail.get().findViewById<TextView>(R.id.history_text_view)
        // One line per record: the device has two records for the first user.
        waitUntil { history.text.lines().size == 2 }
        assertEquals("Alice", detail.get().findViewById<TextView>(R.id.user_name_text).text.toString())
        // Only the text after the first double space is compared, so whatever comes before the
        // values on each line is ignored.
        assertEquals(listOf("118 / 77 / 64", "121 / 79 / 66"), history.text.lines().map { it.substringAfter("  ") })

        val users = users(detail.get())
        row(users.findViewById(R.id.recycler_view), "Bob")!!.performClick()
        // Picking a user ends the choice screen and leaves its result code and intent on the
        // shadow.
        assertTrue(users.isFinishing)
        // The detail activity is paused, given the result, then resumed, as Android does when a
        // screen started for a result returns.
        detail.pause()
        shadowOf(detail.get()).receiveResult(shadowOf(detail.get()).nextStartedActivityForResult.intent, shadowOf(users).resultCode, shadowOf(users).resultIntent)
        detail.resume()
        // The history is replaced by the second user's records, the last ending in 135 / 88 / 72.
        waitUntil { history.text.endsWith("135 / 88 / 72") }
        assertEquals("Bob", detail.get().findViewById<TextView>(R.id.user_name_text).text.toString())
    }

    @Test
    fun theUserChoiceStillListsTheDevicesUsersAndMarksTheChosenOneAfterTheScreenTurns() {
        val detail = history()
        val first = users(detail.get())
        row(first.findViewById(R.id.recycler_view), "Bob")!!.performClick()
        detail.pause()
        shadowOf(detail.get()).receiveResult(shadowOf(detail.get()).nextStartedActivityForResult.intent, shadowOf(first).resultCode, shadowOf(first).resultIntent)
        detail.resume()
        // The choice screen is opened a second time after a user was picked, then recreated. Both
        // users must still be listed in order, and only the picked one shows its checkbox.
        val users = recreate(users(detail.get()))
        val list = users.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { row(list, "Bob") != null }
        assertEquals(listOf("Alice", "Bob"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.user_name_text).text.toString() })
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf("Alice", "Bob").map { row(list, it)!!.findViewById<View>(R.id.checkbox).visibility })
    }

    @Test
    fun theHistoryStillShowsTheDevicesRecordsAfterTheScreenTurns() {
        val detail = history().recreate()
        val history = detail.get().findViewById<TextView>(R.id.history_text_view)
        waitUntil { history.text.lines().size == 2 }
        assertEquals("Alice", detail.get().findViewById<TextView>(R.id.user_name_text).text.toString())
    }

    @Test
    fun aRowThatShowedAScaleShowsAGlucoseMetersUnitWhenReused() {
        // Two extra devices are added to the server's first panel before login, so they are part
        // of the list the app loads.
        val medicals = server.state().panels()[0].asJsonObject["medicals"].asJsonArray
        medicals.add(JsonParser.parseString("""{"area": "1", "zone": "6", "type": "device_type.weight_scale", "name": "Scale", "device_id": "ZB:0016",
            "measurement": [{"user": "0", "weight": "70", "bmi": "22", "wh_datetime": "2024-05-02T07:30:00.000Z"}]}"""))
        medicals.add(JsonParser.parseString("""{"area": "1", "zone": "7", "type": "device_type.bgm", "name": "Sugar", "device_id": "ZB:0017",
            "measurement": [{"user": "0", "glucose_ty": "0", "glucose": "105", "bs_datetime": "2024-05-02T07:30:00.000Z"}]}"""))
        val main = login()
        waitUntil { selectTab(main, -3); true }
        waitUntil { main.findViewById<RecyclerView>(R.id.recycler_view)?.let { row(it, "Sugar") } != null }
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // This takes the scale's view holder and binds it to the glucose meter's position. The row
        // must then show 105 and the glucose unit, not values left over from the scale.
        val scale = list.getChildViewHolder(row(list, "Scale")!!)
        list.adapter!!.bindViewHolder(scale, list.getChildAdapterPosition(row(list, "Sugar")!!))   // as the list does when it scrolls
        assertEquals(listOf("105", main.getString(R.string.v2_de_glucose_unit)), listOf(R.id.bg_value, R.id.bg_unit).map { scale.itemView.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun renamesTheUsersOfADevice() {
        val users = users(history().get())
        // The edit button turns the user list into name fields, the first holding the current
        // name.
        users.findViewById<View>(R.id.edit_button).performClick()
        assertEquals("Alice", users.findViewById<EditText>(R.id.user1_name_edit).text.toString())
        users.findViewById<EditText>(R.id.user2_name_edit).setText("Grandpa")
        users.findViewById<Button>(R.id.save_button).performClick()
        waitUntil { row(users.findViewById(R.id.recycler_view), "Grandpa") != null }
        // The rename must reach the server state. Only the first two stored users are compared.
        val saved = server.state().panels()[0].asJsonObject["medical_users"].asJsonArray.map { it.asJsonObject["name"].asString }
        assertEquals(listOf("Alice", "Grandpa"), saved.take(2))
    }
}
