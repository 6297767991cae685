/*
 * Tests the All devices tab against the server's seeded panel: per-filter counts and filtering, a
 * live DEVICE_STATUS push that moves a device into a filter, and adding a device by learning. The
 * add flow uses a flavor that enables Add, starts learning, picks the first found device and
 * confirms. It then names the device and picks a zone, and checks the server state for the saved
 * zone, a zone already in use, and a non-master user.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The All devices tab: the filtered list, and adding a device by learning it. */
class AllDevicesTest : TabsTest() {

    /**
     * Looks in the first panel's devices by device_id. It returns null once a device is gone,
     * which the cancel test relies on.
     */
    private fun device(sid: String): JsonObject? =
            server.state().panels()[0].asJsonObject["devices"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["device_id"].asString == sid }

    private fun allDevices(): Activity {
        val main = login()
        // Selecting throws while the tabs don't exist yet. waitUntil retries until the call gets
        // through, and the block then returns true.
        waitUntil { selectTab(main, 1); true }   // the tabs come with the panel's answer
        // The all count ending in 4 marks that the four seeded devices have loaded.
        waitUntil { main.findViewById<TextView>(R.id.all_text_view)?.text?.endsWith(": 4") == true }
        return main
    }

    /**
     * The label texts in the order all, fault, door open.
     */
    private fun counts(main: Activity) = listOf(R.id.all_text_view, R.id.fault_text_view, R.id.dc_text_view).map { main.findViewById<TextView>(it).text.toString() }

    @Test
    fun listsDevicesByFilterWithTheirCountsAndRefreshesWhenOneChanges() {
        val main = allDevices()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Each label reads its name, then " : ", then the count. For example all + 4 gives "<all>
        // : 4".
        val (all, fault, dc) = listOf(R.string.v2_all, R.string.v2_hd_fault, R.string.v2_de_status_dc_open).map { main.getString(it) + " : " }
        assertEquals(listOf(all + 4, fault + 1, dc + 1), counts(main))
        assertEquals(4, laidOut(list).childCount)
        main.findViewById<TextView>(R.id.fault_text_view).performClick()
        assertEquals(1, laidOut(list).childCount)
        assertEquals("Hall motion", row(list, "Hall motion")?.findViewById<TextView>(R.id.name_text_view)?.text)
        main.findViewById<TextView>(R.id.dc_text_view).performClick()
        // With the door-open filter on, only the garage door is listed before the push.
        assertEquals(listOf(true, false), listOf("Garage door", "Front door").map { row(list, it) != null })

        // the front door opens: the panel pushes DEVICE_STATUS over the live channel
        waitUntil { server.liveClients() > 0 }
        // The block edits the front door to door-open. The push names only the device_id, so the
        // app has to fetch the new status itself.
        server.panelChanged(server.state().panels()[0].asJsonObject["mac"].asString, "DEVICE_STATUS", JsonObject().apply { addProperty("device_id", "ZB:0001") }) {
            device("ZB:0001")!!.add("status_open", com.google.gson.JsonParser.parseString("[\"device_status.dc_open\"]"))
        }
        // The door-open count rising from 1 to 2 shows the list was refreshed.
        waitUntil { counts(main)[2] == dc + 2 }
        assertEquals(listOf(true, true), listOf("Garage door", "Front door").map { row(list, it) != null })
    }

    /** Logs in, opens Add from the All devices toolbar, picks the device the panel learnt; returns the naming screen. */
    private fun learnAndPick(): Activity {
        swapFlavor(object : Flavor4SecureUSFlavor() { override fun isEnableAddDevice() = true })   // no shipped flavor enables Add
        val main = allDevices()
        shadowOf(main).clickMenuItem(R.id.add_button)
        val learning = next(main)
        val found = learning.findViewById<ExpandableListView>(R.id.device_list)
        // Waits for a PIR row to appear, then checks that opening this screen put the panel into
        // learning mode.
        waitUntil { row(found, main.getString(R.string.v2_de_type_pir)) != null }
        assertEquals("start", server.state().panels()[0].asJsonObject["learning_mode"].asString)
        // findViewById returns the first radio button in the list, so the first found device is
        // picked.
        found.findViewById<RadioButton>(R.id.device_radio_button).performClick()
        learning.findViewById<Button>(R.id.confirm_button).performClick()
        waitForDialog()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirmation dialog's OK, the naming screen opens.
        return next(learning)
    }

    private fun save(edit: Activity, zone: String) {
        edit.findViewById<EditText>(R.id.device_name_edit_text).setText("Back window")
        // Zone N sits at spinner position N - 1, so zone "9" selects position 8.
        edit.findViewById<Spinner>(R.id.zone_spinner).setSelection(zone.toInt() - 1)
        edit.findViewById<Button>(R.id.confirm_button).performClick()
        waitForDialog()
    }

    /** Waits for a message dialog (not the "Loading" one a command shows). */
    private fun waitForDialog() = waitUntil { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog && it.isShowing } }

    private fun dialogText() = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()

    @Test
    fun addsTheLearntDeviceWithItsNameAreaAndZone() {
        val edit = learnAndPick()
        save(edit, "9")
        assertEquals(edit.getString(R.string.v2_mg_add_device_complete), dialogText())
        // ZB:00A1 is the learnt device. It is saved with the typed name, area 1 and zone 9 in its
        // no field.
        assertEquals(listOf("Back window", "1", "9"), device("ZB:00A1")!!.let { d -> listOf("name", "area", "no").map { d[it].asString } })
    }

    @Test
    fun aZoneInUseIsRefusedAndCancelRemovesTheLearntDevice() {
        val edit = learnAndPick()
        // Zone 1 is taken by a seeded device, so the save is refused.
        save(edit, "1")
        assertEquals(edit.getString(R.string.v2_mg_zone_already_in_use), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        edit.findViewById<Button>(com.garlenex.homeportal.us.R.id.cancel_button).performClick()
        // Cancel deletes the learnt device on the server and closes the naming screen. Both are
        // awaited.
        waitUntil { device("ZB:00A1") == null && edit.isFinishing }
    }

    @Test
    fun aUserWhoIsNotMasterMayNotPlaceDevices() {
        // Made before login, this removes master rights from the first user on the first panel.
        server.state().users()[0].asJsonObject["panels"].asJsonArray[0].asJsonObject.addProperty("master", "0")
        val edit = learnAndPick()
        save(edit, "9")
        assertEquals(edit.getString(R.string.v2_mg_device_cannot_delete), dialogText())
        // The refused save leaves the learnt device at zone 5 instead of the requested 9.
        assertEquals("5", device("ZB:00A1")!!["no"].asString)
    }
}
