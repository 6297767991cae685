/*
 * Exercises the Automation tab under Robolectric against the server state seeded from
 * ha/seed.json: scenes, rooms, groups of five device types, single devices and rules. Each test
 * opens a menu entry through automation, moves between screens, and asserts on the first panel's
 * JSON as the server changed it. It waits with waitUntil because commands reach the server
 * asynchronously. row lays a RecyclerView out at a fixed size before searching its children by
 * text, so lists are always read through it. Screens that return a result are driven through
 * result, which starts the requested activity by hand, lets the test fill it, and hands its result
 * back to the caller. Dialogs are handled by choose, enterName and chooseAndConfirm.
 */
package com.garlenex.fourSecure.haTab

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.haTab.device.deviceDetail.ThermostatDetailFragment
import com.garlenex.fourSecure.haTab.rule.EditConditionActivity
import com.garlenex.fourSecure.haTab.rule.EditTriggerActivity
import com.garlenex.fourSecure.haTab.scene.EditActionActivity
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.JsonObject
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Automation tab: scenes, rooms, groups, devices and rules, from the login on. */
class HATest : AppTest() {
    /**
     * Overrides the base test's seed, so the server starts from the Automation fixture holding the
     * devices, groups, scenes and rules the tests name.
     */
    override val seed = "src/test/resources/ha/seed.json"

    /**
     * The lookup helpers read this live object, so an assert sees a change as soon as the server
     * has applied it.
     */
    private fun panel(): JsonObject = server.state().panels()[0].asJsonObject

    /** Logs in, opens the Automation tab and its entry [title]; returns the main activity. */
    private fun automation(title: Int): Activity {
        val main = login()
        // Waits for at least three tabs, because the Automation tab is selected at index 2.
        waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 2 }
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        waitUntil { row(main, R.id.ha_menu_list, main.getString(title)) != null }
        row(main, R.id.ha_menu_list, main.getString(title))!!.performClick()
        // Idling the main looper lets the chosen entry's screen or fragment come up before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** The row of the list [listId] that shows [text], once laid out. */
    private fun row(a: Activity, listId: Int, text: String): View? {
        val list = a.findViewById<RecyclerView>(listId) ?: return null
        // Measures and lays the list out at 1080 by 4000 pixels so it binds rows for that height.
        // A row that falls below it would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Returns the first child showing the text, or null if none does. It also returns null
        // when the activity has no such list.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { shows(it, text) }
    }

    /**
     * Depth first: true if the view, or any view below it, is a TextView whose text equals the
     * given text exactly.
     */
    private fun shows(v: View, text: String): Boolean =
            v is TextView && v.text.toString() == text || v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }

    @Test
    fun scenesListApplyAddAndDelete() {
        val main = automation(R.string.v2_hd_scene)
        waitUntil { row(main, R.id.recycler_view, "Good night") != null }
        // Tapping the row's toggle applies the scene, and the server then marks the first scene
        // applied = 1.
        tap(main, "Good night", R.id.toggle)
        waitUntil { panel()["scenes"].asJsonArray[0].asJsonObject["applied"]?.asInt == 1 }

        // add: name, type and one action through EditActionFragment
        shadowOf(main).clickMenuItem(R.id.add_button)
        // The add button opens the scene detail screen, which is filled and saved here.
        val detail = next(main)
        detail.findViewById<EditText>(R.id.scene_name_editText).setText("Party time")
        click(detail, R.id.party_type)
        addAction(detail)
        click(detail, R.id.save_button)
        waitUntil { scene("Party time") != null }
        assertEquals("party", scene("Party time")!!["scene_type"].asString)
        // This is the action saved when addAction's pick leaves EditActionActivity as it opened:
        // area 1, zone 4, toggle.
        assertEquals("a=1&z=4&sw=toggle", scene("Party time")!!["action"].asString)

        // edit: a name another scene holds is refused
        waitUntil { detail.findViewById<TextView>(R.id.name_text_view).text == "Party time" }
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        detail.findViewById<EditText>(R.id.scene_name_editText).setText("Good night")
        click(detail, R.id.save_button)
        // A duplicate name is refused with a toast and the detail stays in edit mode, so the next
        // fields are set on the same form.
        waitUntil { ShadowToast.getTextOfLatestToast() == detail.getString(R.string.v2_mg_name_exists_try_another) }
        // edit: a new name, type and the action switched off through EditActionFragment
        detail.findViewById<EditText>(R.id.scene_name_editText).setText("Party night")
        click(detail, R.id.wakeup_type)
        // Opens the existing first action item instead of adding one. Spinner position 4 saves
        // sw=off, as the wait below checks.
        addAction(detail, R.id.action_item_1) { it.findViewById<Spinner>(R.id.action_spinner).setSelection(4) }
        click(detail, R.id.save_button)
        waitUntil { scene("Party night")?.get("action")?.asString == "a=1&z=4&sw=off" }
        assertEquals("wakeup", scene("Party night")!!["scene_type"].asString)

        // delete: long press, "delete", confirm
        back(detail, main)
        waitUntil { row(main, R.id.recycler_view, "Party night") != null }
        row(main, R.id.recycler_view, "Party night")!!.performLongClick()
        // Item 0 of the scene's long-press menu is delete.
        chooseAndConfirm(0)
        waitUntil { scene("Party night") == null }
    }

    @Test
    fun roomsCreateFillRenamePhotoEmptyAndDelete() {
        val main = automation(R.string.v2_hd_room)
        shadowOf(main).clickMenuItem(R.id.add_button)
        // Creating the room through the dialog. Once the server has created it, the add-devices
        // page for the new room opens.
        enterName(R.id.room_name_edit_text, "Kitchen")
        // once created, the new room's "add devices" page opens
        val add = next(main)
        check(add, "Lamp")
        click(add, R.id.btn_add)
        // The lamp belongs to the room when its room_id equals the new room's id. The add page
        // finishes itself after sending.
        waitUntil { device("ZB:0004")["room_id"]?.asString == room("Kitchen")!!["room_id"].asString && add.isFinishing }
        back(add, main)

        waitUntil { row(main, R.id.recycler_view, "Kitchen") != null }
        row(main, R.id.recycler_view, "Kitchen")!!.performLongClick()
        // Item 0 of the room's long-press menu renames it through the same name dialog.
        choose(0)
        enterName(R.id.room_name_edit_text, "Pantry")
        waitUntil { room("Pantry") != null && row(main, R.id.recycler_view, "Pantry") != null }

        row(main, R.id.recycler_view, "Pantry")!!.performClick()
        val detail = next(main)
        waitUntil { row(detail, R.id.recycler_view, "Lamp") != null }
        // photo from the gallery, sent as a multipart upload
        click(detail, R.id.camera_image_view)
        // Item 0 of the photo dialog is the gallery. The gallery request is answered with a 40 by
        // 30 PNG written to a temp file.
        choose(0)
        val photo = File.createTempFile("room", ".png").apply { outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val pick = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The server's room_img then names the uploaded avatar.
        waitUntil { room("Pantry")!!["room_img"].asString.contains("avatar") }

        click(detail, R.id.delete_image_view)
        val remove = next(detail)
        check(remove, "Lamp")
        click(remove, R.id.btn_delete)
        // Removing the lamp from the room sets its room_id to an empty string instead of dropping
        // the field.
        waitUntil { device("ZB:0004")["room_id"].asString == "" }

        back(detail, main)
        waitUntil { row(main, R.id.recycler_view, "Pantry") != null }
        row(main, R.id.recycler_view, "Pantry")!!.performLongClick()
        // Item 1 of the room's long-press menu deletes, after a confirmation.
        chooseAndConfirm(1)
        waitUntil { room("Pantry") == null }
    }

    @Test
    fun dimmerGroupCreateFillSendSwitchRenameAndDelete() {
        // Opens the list of dimmer groups, then creates a group named "Dims" through the add
        // dialog.
        val list = groups(R.string.v2_de_type_dimmer)
        shadowOf(list).clickMenuItem(R.id.add_button)
        enterName(R.id.group_name_edit_text, "Dims")
        val add = next(list)
        check(add, "Dimmer")
        click(add, R.id.btn_add)
        // A device is a group member when its tag holds the group's tagGroup_id.
        waitUntil { device("ZB:0005")["tag"]?.asString == group("Dims")!!["tagGroup_id"].asString && add.isFinishing }
        back(add, list)

        // the detail sends the brightness; the list row then shows it from the local TagGroup database
        val detail = open(list, "Dims")
        val seek = detail.findViewById<SeekBar>(R.id.brightness_seekBar)
        // Brightness progress 7 is sent as level 70, ten times the progress.
        slide(seek, 7)
        click(detail, R.id.apply_button)
        waitUntil { group("Dims")!!["last_dimmer"]?.asJsonObject?.get("level")?.asString == "70" }
        // remove the device; the detail lists the group without it
        waitUntil { row(detail, R.id.recycler_view, "Dimmer") != null }
        click(detail, R.id.delete_image_view)
        val remove = next(detail)
        check(remove, "Dimmer")
        click(remove, R.id.btn_delete)
        waitUntil { device("ZB:0005")["tag"].asString == "" && remove.isFinishing }
        back(remove, detail)
        waitUntil { row(detail, R.id.recycler_view, "Dimmer") == null }
        back(detail, list)
        // After the device is removed the row still shows "70%", read from the level kept locally.
        waitUntil { row(list, R.id.recycler_view, "Dims")?.findViewById<TextView>(R.id.dimmer_level)?.text == "70%" }

        tap(list, "Dims", R.id.dimmer_off)
        waitUntil { group("Dims")!!["last_dimmer"].asJsonObject["switch"].asString == "0" }
        // Off and on change only switch; the level stays at the 70 applied before.
        tap(list, "Dims", R.id.dimmer_on)
        waitUntil { group("Dims")!!["last_dimmer"].asJsonObject["switch"].asString == "1" }
        assertEquals("70", group("Dims")!!["last_dimmer"].asJsonObject["level"].asString)

        row(list, R.id.recycler_view, "Dims")!!.performLongClick()
        // Item 0 renames the group and item 1 deletes it, the same as in the room menu.
        choose(0)
        enterName(R.id.group_name_edit_text, "Lights")
        waitUntil { group("Lights") != null && row(list, R.id.recycler_view, "Lights") != null }
        row(list, R.id.recycler_view, "Lights")!!.performLongClick()
        chooseAndConfirm(1)
        waitUntil { group("Lights") == null }
    }

    @Test
    fun shutterGroupLevelThenUpStopDownAndLevelFromTheList() {
        val list = groups(R.string.v2_de_type_shutter)
        val detail = open(list, "Shades")
        // Level progress 4 is sent as 40, and the list row then shows "40%".
        slide(detail.findViewById(R.id.level_seekBar), 4)
        click(detail, R.id.apply_button)
        waitUntil { last("Shades")["level"]?.asString == "40" }
        back(detail, list)
        waitUntil { row(list, R.id.recycler_view, "Shades")?.findViewById<TextView>(R.id.shutter_level)?.text == "40%" }
        // a new group may not take a name another holds, in any case
        shadowOf(list).clickMenuItem(R.id.add_button)
        // "shades" differs from "Shades" only in case, and it is still refused in an alert
        // message.
        enterName(R.id.group_name_edit_text, "shades")
        waitUntil { message() == list.getString(R.string.v2_mg_name_exists_try_another) }

        // the row's shutter button opens the control mask with the kept level
        tap(list, "Shades", R.id.btn_shutter_block)
        // The row's button opens the control mask, which shows the level kept from the apply
        // above.
        assertEquals("40%", list.findViewById<TextView>(R.id.tv_shutter_level).text)
        // Down, stop and up send switch 0, 2 and 1 in turn. Each value is awaited before the next
        // click.
        for ((button, sw) in listOf(R.id.btn_shutter_down to "0", R.id.btn_shutter_stop to "2", R.id.btn_shutter_up to "1")) {
            click(list, button)
            waitUntil { last("Shades")["switch"].asString == sw }
        }
        // Tapping the level area sends the kept 40 again.
        click(list, R.id.layout_shutter_level)
        waitUntil { last("Shades")["level"]?.asString == "40" }
    }

    @Test
    fun hueGroupColourAndWhitesThenSwitchFromTheList() {
        val list = groups(R.string.v2_de_type_hue)
        val detail = open(list, "Hues")
        click(detail, R.id.preset_text_view)
        click(detail, R.id.color_preset_1)
        slide(detail.findViewById(R.id.hue_bright_seekBar), 3)
        click(detail, R.id.apply_button)
        // Colour preset 1 with brightness progress 3 is sent as level 30, hue 205 and saturation
        // 254.
        waitUntil { last("Hues")["level"]?.asString == "30" }
        assertEquals("205/254", last("Hues")["hue"].asString + "/" + last("Hues")["saturation"].asString)
        // Preset 8 is a white, so the next command carries ctemp. Its value is kept for the check
        // at the end.
        click(detail, R.id.color_preset_8)
        click(detail, R.id.apply_button)
        waitUntil { last("Hues")["ctemp"] != null }
        val ctemp = last("Hues")["ctemp"].asString

        // the list row switches with the settings the TagGroup database kept
        back(detail, list)
        waitUntil { row(list, R.id.recycler_view, "Hues")?.findViewById<TextView>(R.id.dimmer_level)?.text == "30%" }
        tap(list, "Hues", R.id.dimmer_off)
        waitUntil { last("Hues")["switch"].asString == "0" }
        tap(list, "Hues", R.id.dimmer_on)
        waitUntil { last("Hues")["switch"].asString == "1" }
        // Switching on from the list sends the same colour temperature and level 30 again.
        assertEquals(ctemp + "/30", last("Hues")["ctemp"].asString + "/" + last("Hues")["level"].asString)
    }

    @Test
    fun radiatorGroupHeatThenSwitchFromTheList() {
        val list = groups(R.string.v2_de_type_radiator)
        val detail = open(list, "Rads")
        slide(detail.findViewById(R.id.radiator_seekBar), 30)
        click(detail, R.id.apply_button)
        // Progress 30 is sent as heat 2000.0, which the list row shows as 20.0°C, hundredths of a
        // degree.
        waitUntil { last("Rads")["heat"]?.asString == "2000.0" }
        back(detail, list)
        waitUntil { row(list, R.id.recycler_view, "Rads")?.findViewById<TextView>(R.id.radiator_heat)?.text == "20.0°C" }
        tap(list, "Rads", R.id.switch_off)
        waitUntil { last("Rads")["switch"].asString == "0" }
        tap(list, "Rads", R.id.switch_on)
        // Switching on from the list sends the kept heat again.
        waitUntil { last("Rads")["heat"]?.asString == "2000.0" }
    }

    @Test
    fun thermostatGroupModeAndSetpointThenSwitchFromTheList() {
        val list = groups(R.string.v2_de_type_thermostat)
        val detail = open(list, "Thermos")
        click(detail, R.id.radio_cool)
        slide(detail.findViewById(R.id.cool_seekBar), 10)
        click(detail, R.id.apply_button)
        waitUntil { last("Thermos")["cool"]?.asString == "2100" }
        // Cool mode is sent as mode 3, and cool progress 10 as the setpoint 2100.
        assertEquals("3", last("Thermos")["mode"].asString)
        back(detail, list)
        waitUntil { row(list, R.id.recycler_view, "Thermos") != null }
        tap(list, "Thermos", R.id.switch_off)
        waitUntil { last("Thermos")["switch"].asString == "0" }
        tap(list, "Thermos", R.id.switch_on)
        // Switching on sends the kept cool setpoint again.
        waitUntil { last("Thermos")["cool"]?.asString == "2100" }
    }

    /** Opens the group list of the type [title]. */
    private fun groups(title: Int): Activity {
        val main = automation(R.string.v2_hd_group)
        waitUntil { row(main, R.id.recycler_view, main.getString(title)) != null }
        row(main, R.id.recycler_view, main.getString(title))!!.performClick()
        // The group type's row opens the screen listing that type's groups, and it is returned.
        return next(main)
    }

    /** Taps the row showing [name] in [list]; returns the screen it opens. */
    private fun open(list: Activity, name: String): Activity {
        waitUntil { row(list, R.id.recycler_view, name) != null }
        row(list, R.id.recycler_view, name)!!.performClick()
        return next(list)
    }

    /** The last command the group [name] of the seed was sent. */
    private fun last(name: String) = group(name)!!.entrySet().first { it.key.startsWith("last_") }.value.asJsonObject

    @Test
    fun devicesFilterControlFromRowsAndDetailAndAssignRoom() {
        val main = automation(R.string.v2_hd_automation_device)
        waitUntil { row(main, R.id.recycler_view, "Meter") != null }
        // The HVAC filter shows the thermostat and hides the meter. All brings the meter back.
        click(main, R.id.radio_hvac)
        waitUntil { row(main, R.id.recycler_view, "Thermo") != null && row(main, R.id.recycler_view, "Meter") == null }
        click(main, R.id.radio_all)
        waitUntil { row(main, R.id.recycler_view, "Meter") != null }

        tap(main, "Meter", R.id.toggle)
        // From the rows, the meter's toggle turns it off, the lamp's wall-switch control turns it
        // on, and slider progress 3 and 8 are sent as dim levels 30 and 80.
        waitUntil { device("ZB:0008")["status_switch"].asString == "device_status.off" }
        tap(main, "Lamp", R.id.dynamic_control_wcs)   // a wall switch toggles
        waitUntil { device("ZB:0004")["status_switch"].asString == "device_status.on" }
        slide(row(main, R.id.recycler_view, "Dimmer")!!.findViewById(R.id.seekBar), 3)
        waitUntil { device("ZB:0005")["status_dim_level"].asString == "30" }
        slide(row(main, R.id.recycler_view, "Blind")!!.findViewById(R.id.seekBar), 8)
        waitUntil { device("ZB:0006")["status_dim_level"].asString == "80" }

        // the dimmer's detail: level control and room assignment
        row(main, R.id.recycler_view, "Dimmer")!!.performClick()
        val detail = next(main)
        waitUntil { detail.findViewById<SeekBar>(R.id.seekBar) != null }
        slide(detail.findViewById(R.id.seekBar), 6)
        // In the detail, progress 6 is sent as dim level 60.
        waitUntil { device("ZB:0005")["status_dim_level"].asString == "60" }
        click(detail, R.id.rooming_image_view)
        // Waits for a showing list dialog with exactly one room. Picking it sets room_id to "1".
        waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing && it.listView?.adapter?.count == 1 } }
        choose(0)
        waitUntil { device("ZB:0005")["room_id"]?.asString == "1" }
    }

    @Test
    fun detailsOfShutterHueThermostatMeterAndWallSwitch() {
        val main = automation(R.string.v2_hd_automation_device)
        // shutter: level, then down, stop and up
        var detail = open(main, "Blind")
        // The blind first shows its stored 30%. Progress 5 is then sent as level 50.
        waitUntil { detail.findViewById<TextView>(R.id.seekBar_value).text == "30%" }
        slide(detail.findViewById(R.id.seekBar), 5)
        waitUntil { device("ZB:0006")["status_dim_level"].asString == "50" }
        for ((button, value) in listOf(R.id.down_image_view to "0", R.id.stop_image_view to "2", R.id.up_image_view to "1")) {
            click(detail, button)
            // Down, stop and up set request_value to 0, 2 and 1.
            waitUntil { device("ZB:0006")["request_value"].asString == value }
        }
        back(detail, main)

        // hue: a preset colour, then a white
        detail = open(main, "Bulb")
        click(detail, R.id.preset_text_view)
        click(detail, R.id.color_preset_2)
        click(detail, R.id.apply_button)
        // Preset 2 is sent as hue 232, and preset 8 then adds a colour temperature.
        waitUntil { device("ZB:0007")["status_hue"].asString == "232" }
        click(detail, R.id.color_preset_8)
        click(detail, R.id.apply_button)
        waitUntil { device("ZB:0007")["status_ctemp"] != null }
        back(detail, main)

        // thermostat: the room temperature, and the mode
        detail = open(main, "Thermo")
        // The room temperature is shown with the degree-Celsius string appended.
        assertEquals("21.5" + detail.getString(R.string.v2_degree_c), detail.findViewById<TextView>(R.id.temp_text_view).text)
        click(detail, R.id.radio_heat)
        // The heat radio is sent as thermo_mode 4.
        waitUntil { device("ZB:0009")["thermo_mode"].asString == "4" }
        back(detail, main)

        // power meter: what it measures
        detail = open(main, "Meter")
        // The meter's current and total usage come from the seeded device.
        waitUntil { detail.findViewById<TextView>(R.id.current_usage_text_view).text == "12.5" }
        assertEquals("3.2", detail.findViewById<TextView>(R.id.total_usage_text_view).text)
        back(detail, main)

        // wall switch: its buttons show the scenes they run and open them
        detail = open(main, "Wall")
        // Reads the scene name inside one of the wall switch's button blocks.
        val name = { block: Int -> detail.findViewById<View>(block).findViewById<TextView>(R.id.scene_name_text_view).text }
        waitUntil { name(R.id.sceneBlock1) == "Movie" }
        // A button with no scene shows the not-assigned text.
        assertEquals(detail.getString(R.string.v2_de_wss_not_assigned), name(R.id.sceneBlock2))
        click(detail, R.id.sceneBlock1)
        val scene = next(detail)
        waitUntil { scene.findViewById<TextView>(R.id.name_text_view).text == "Movie" }
    }

    @Test
    fun detailsOfRadiatorAirBindingsTaiseiaAndUpic() {
        val main = automation(R.string.v2_hd_automation_device)
        // radiator: off its schedule
        var detail = open(main, "Radiator")
        click(detail, R.id.radio_no_schedule)
        // No schedule is sent as thermo_schd_mode 0.
        waitUntil { device("ZB:0010")["thermo_schd_mode"].asString == "0" }
        back(detail, main)

        // air quality: its PM2.5 and CO2 levels
        detail = open(main, "Air")
        // Returns the resource id the image's drawable was made from, so the level icons can be
        // compared by id.
        val image = { id: Int -> shadowOf(detail.findViewById<ImageView>(id).drawable).createdFromResId }
        waitUntil { image(R.id.aqs_img) == R.drawable.indicator_pm_25_3_l }
        assertEquals(R.drawable.indicator_co_2_orange_l, image(R.id.co2_level_img))
        back(detail, main)

        // a remote thermostat's binding and a scene switch's: each binds to the last device of its list (Meter)
        for ((name, sid) in listOf("Remote" to "ZB:0013", "Lamp" to "ZB:0004")) {
            detail = open(main, name)
            // The remote thermostat binds on a separate screen behind remote_binding. The scene
            // switch's spinner sits on its own detail.
            val bind = if (name == "Remote") { click(detail, R.id.remote_binding); next(detail) } else detail
            val spinner = { bind.findViewById<Spinner>(R.id.device_spinner) }
            // More than two entries means the device list has filled. The last entry is picked.
            waitUntil { spinner().adapter.count > 2 }
            spinner().setSelection(spinner().adapter.count - 1)
            waitUntil { device(sid)["bind_device_tag"].asString == "ZB:0008" }
            // The binding screen is finished by hand before going back from the detail.
            if (bind != detail) bind.finish()
            back(detail, main)
        }

        // Taiseia HVAC: fan speed 3 applied
        detail = open(main, "Aircon")
        // The energy reading of 1.5 shows the device status has loaded before the fan is set.
        waitUntil { detail.findViewById<TextView>(R.id.energy_text_view).text == "1.5" }
        click(detail, R.id.fan_three_btn)
        click(detail, R.id.apply_button)
        waitUntil { device("ZB:0014")["saanet_status"].asJsonObject["fan_speed"].asString == "3" }
        back(detail, main)

        // UPIC: its first appliance by name, then a key of the second
        detail = open(main, "Remote IR")
        waitUntil { detail.findViewById<TextView>(R.id.name).text == "Den TV" }
        click(detail, R.id.tab2)
        // The key is pressed with a bare ACTION_UP touch event, not performClick.
        detail.findViewById<View>(R.id.btn1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The second tab's first key is sent as upic5_control "2/1".
        waitUntil { device("ZB:0015")["upic5_control"].asString == "2/1" }
    }

    @Test
    fun rulesAddWithTriggerAndActionToggleAndDelete() {
        val main = automation(R.string.v2_hd_rule)
        shadowOf(main).clickMenuItem(R.id.add_button)
        val detail = next(main)
        detail.findViewById<EditText>(R.id.rule_name_editText).setText("Evening")

        // trigger: power consumption above a value; a value over the limit is refused
        click(detail, R.id.trigger_block)
        result(detail, EditTriggerActivity::class.java) { trigger ->
            val types = trigger.findViewById<Spinner>(R.id.trigger_type_spinner)
            // Picks the power-consumption trigger by its label, not by position.
            types.setSelection((0 until types.adapter.count).first { types.adapter.getItem(it) == trigger.getString(R.string.v2_power_consumption_above) })
            // Idling lets the selection take effect, so the power field is in place before it is
            // filled.
            shadowOf(Looper.getMainLooper()).idle()
            trigger.findViewById<EditText>(R.id.power_edit_text).setText("9000")
            click(trigger, R.id.save_button)
            shadowOf(Looper.getMainLooper()).idle()
            // 9000 is refused with a toast and the trigger screen stays open. 100 is then
            // accepted.
            assertEquals(trigger.getString(R.string.v2_mg_invalid_power_consumption_value), ShadowToast.getTextOfLatestToast())
            assertEquals(false, trigger.isFinishing)
            trigger.findViewById<EditText>(R.id.power_edit_text).setText("100")
            click(trigger, R.id.save_button)
        }
        addAction(detail)
        click(detail, R.id.save_button)
        waitUntil { rule("Evening") != null }
        assertEquals("a=1&z=4&sw=toggle", rule("Evening")!!["action"].asString)
        // The entered 100 is stored in the condition as .power>=1000.
        assertEquals(true, rule("Evening")!!["cond"].asString.contains(".power>=1000"))

        back(detail, main)
        waitUntil { row(main, R.id.recycler_view, "Evening") != null }
        // isPressed is set before the click, as a finger leaves it. The rule is then stored with
        // enable "false".
        row(main, R.id.recycler_view, "Evening")!!.findViewById<View>(R.id.toggle).run { isPressed = true; performClick() }
        waitUntil { rule("Evening")!!["enable"].asString == "false" }
        row(main, R.id.recycler_view, "Evening")!!.performLongClick()
        // Item 0 of the rule menu deletes, after the confirmation.
        chooseAndConfirm(0)
        waitUntil { rule("Evening") == null }
    }

    @Test
    fun ruleEditConditionWhereAnEmptyTimePeriodIsRefused() {
        val main = automation(R.string.v2_hd_rule)
        val detail = open(main, "Porch")
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        click(detail, R.id.condition_item_1)
        result(detail, EditConditionActivity::class.java) { edit ->
            val types = edit.findViewById<Spinner>(R.id.condition_spinner)
            // Position 3 selects the time-period condition.
            types.setSelection(3)
            shadowOf(Looper.getMainLooper()).idle()
            // a time period that ends when it starts
            click(edit, R.id.save_button)
            // The refusal comes as an alert message, and the condition screen stays open.
            assertEquals(edit.getString(R.string.v2_mg_ha_rule_time_period), message())
            assertEquals(false, edit.isFinishing)
            types.setSelection(0)
            shadowOf(Looper.getMainLooper()).idle()
            // Position 0 with mode position 1 is saved instead, which makes the condition end in
            // a1.mode==1.
            edit.findViewById<Spinner>(R.id.mode_spinner).setSelection(1)
            click(edit, R.id.save_button)
        }
        detail.findViewById<EditText>(R.id.rule_name_editText).setText("Porch away")
        click(detail, R.id.save_button)
        waitUntil { rule("Porch away")?.get("cond")?.asString == "1&&a1z1.open&&a1.mode==1" }
    }

    @Test
    fun roomDetailAddAndDeleteDevicesKeepTheirRoomThroughARotation() {
        val main = automation(R.string.v2_hd_room)
        // The room detail is recreated before anything is done. The lamp's room_id is "1" while it
        // is in Den.
        addAndDeleteThroughARotation(recreate(open(main, "Den")), "Lamp", "ZB:0004", "room_id", "1")
    }

    @Test
    fun groupDetailAddAndDeleteDevicesKeepTheirGroupThroughARotation() {
        val list = groups(R.string.v2_de_type_shutter)
        // Shades is group 31, which Blind's tag holds while it is a member.
        addAndDeleteThroughARotation(recreate(open(list, "Shades")), "Blind", "ZB:0006", "tag", "31")
    }

    /** From a room's or group's [detail], adds the device [name] ([sid]) and deletes it again, each screen recreated first; the device's [field] holds [id] meanwhile. */
    private fun addAndDeleteThroughARotation(detail: Activity, name: String, sid: String, field: String, id: String) {
        click(detail, R.id.add_image_view)
        // The add page is recreated too and must still know which room or group it adds to.
        val add = recreate(next(detail))
        check(add, name)
        click(add, R.id.btn_add)
        waitUntil { device(sid)[field]?.asString == id && add.isFinishing }
        back(add, detail)
        waitUntil { row(detail, R.id.recycler_view, name) != null }
        click(detail, R.id.delete_image_view)
        val remove = recreate(next(detail))
        check(remove, name)
        click(remove, R.id.btn_delete)
        // An empty field and a finished page mean the removal went through.
        waitUntil { device(sid)[field].asString == "" && remove.isFinishing }
    }

    @Test
    fun sceneDetailKeepsItsSceneThroughARotation() {
        val main = automation(R.string.v2_hd_scene)
        val detail = recreate(open(main, "Movie"))
        waitUntil { detail.findViewById<TextView>(R.id.name_text_view).text == "Movie" }
        // After recreation the toolbar must show the details title.
        assertEquals(detail.getString(R.string.v2_details), detail.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).title)
        // the edit saves the same scene, not a new one
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        detail.findViewById<EditText>(R.id.scene_name_editText).setText("Movie night")
        addAction(detail)
        click(detail, R.id.save_button)
        waitUntil { scene("Movie night") != null }
        // The ids stay "1" and "2" with no third one, so the edit updated the existing scene.
        assertEquals(listOf("1", "2"), panel()["scenes"].asJsonArray.map { it.asJsonObject["id"].asString })
    }

    @Test
    fun airSensorDetailComesBackBeforeItsDeviceIsLoaded() {
        val main = automation(R.string.v2_hd_automation_device)
        val detail = open(main, "Air")
        // a restored process has no devices until its first update
        DevicesCenter.getInstace().invalidateInstance()
        val again = recreate(detail)
        waitUntil { shadowOf(again.findViewById<ImageView>(R.id.aqs_img).drawable).createdFromResId == R.drawable.indicator_pm_25_3_l }
    }

    @Test
    fun ruleEditTriggerShowsTheAirQualityLevelItHas() {
        // Android tells a spinner's listener of setSelection at its layout, after onCreateView; Robolectric at once, unless asked
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Adds a rule whose condition is pm2_5_aqi>100 on area 1, zone 11, before the rule list
        // loads.
        panel()["rules"].asJsonArray.add(JsonObject().apply { addProperty("no", "6"); addProperty("name", "Smog"); addProperty("enable", "true"); addProperty("cond", "1&&a1z11.pm2_5_aqi>100"); addProperty("action", "a=1&z=4&sw=toggle") })
        val main = automation(R.string.v2_hd_rule)
        val detail = open(main, "Smog")
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        click(detail, R.id.trigger_block)
        result(detail, EditTriggerActivity::class.java) { edit ->
            waitUntil { edit.findViewById<View>(R.id.aqs_spinner).isShown }
            // The trigger screen must select "Poor" for the stored condition, and saving keeps the
            // condition unchanged.
            assertEquals("Poor", edit.findViewById<Spinner>(R.id.aqs_spinner).selectedItem)
            click(edit, R.id.save_button)
        }
        detail.findViewById<EditText>(R.id.rule_name_editText).setText("Smog alert")
        click(detail, R.id.save_button)
        waitUntil { rule("Smog alert")?.get("cond")?.asString == "1&&a1z11.pm2_5_aqi>100" }
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    @Test
    fun groupListShowsAGroupAddedElsewhereWhileItIsOpen() {
        val list = groups(R.string.v2_de_type_thermostat)
        waitUntil { row(list, R.id.recycler_view, "Thermos") != null }
        // Adds the group straight to the server state while the list is open, with no action in
        // the app.
        panel()["groups"].asJsonArray.add(JsonObject().apply { addProperty("tagGroup_id", "35"); addProperty("name", "Upstairs"); addProperty("type", "thermostat") })
        // The row is given up to 15000 ms to appear.
        waitUntil(15000) { row(list, R.id.recycler_view, "Upstairs") != null }
    }

    @Test
    fun thermostatInFahrenheitKeepsTheSetpointItSentAndItsDialogEnds() {
        // Fahrenheit display, with a heat setpoint of 2100 stored on the server.
        server.state().user("demo").addProperty("temperature_format", "F")
        device("ZB:0009").addProperty("thermo_setpoint", "2100")
        val main = automation(R.string.v2_hd_automation_device)
        waitUntil { DevicesCenter.getInstace().getDeviceBySID("ZB:0009")?.getThermoSetpointHeat() == "2100" }   // fetched, not an earlier test's
        val detail = open(main, "Thermo")
        click(detail, R.id.radio_heat)
        waitUntil { device("ZB:0009")["thermo_mode"].asString == "4" }
        // the heat thumb, at 69.8 °F, is let go at 70 °F: 21.1 °C
        val thumb = detail.findViewById<View>(R.id.seekBar).findViewById<View>(R.id.lower_thumb)
        // A press and release in place lets go of the thumb without moving it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        val fragment = (detail as FragmentActivity).supportFragmentManager.fragments.first { it is ThermostatDetailFragment } as ThermostatDetailFragment
        waitUntil { fragment.mDevice!!.getThermoSetpointHeat() != "2100" }
        // 70 °F is about 21.11 °C, which is sent as 2110 in hundredths.
        assertEquals("2110", device("ZB:0009")["thermo_setpoint"].asString)
        // the progress dialog ends when the reply's wait is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(false, fragment.mCommandSentDialog!!.isShowing)
        // a mode change sends the setpoints the screen keeps
        click(detail, R.id.radio_cool)
        waitUntil { device("ZB:0009")["thermo_mode"].asString == "3" }
        // The mode change to cool must leave the setpoint at 2110.
        assertEquals("2110", device("ZB:0009")["thermo_setpoint"].asString)
    }

    @Test
    fun taiseiaFanSpeedAfterLeavingTheScreenAndComingBack() {
        val main = automation(R.string.v2_hd_automation_device)
        val detail = open(main, "Aircon")
        waitUntil { detail.findViewById<TextView>(R.id.energy_text_view).text == "1.5" }
        // The fan speed must still be sent after the screen has been left and come back.
        leaveAndReturn(detail)
        click(detail, R.id.fan_three_btn)
        click(detail, R.id.apply_button)
        waitUntil { device("ZB:0014")["saanet_status"].asJsonObject["fan_speed"].asString == "3" }
    }

    @Test
    fun taiseiaKeepsTheFanSpeedPickedInItsModeForTheNextVisit() {
        val main = automation(R.string.v2_hd_automation_device)
        val detail = open(main, "Aircon")   // cool mode, no settings kept yet
        waitUntil { detail.findViewById<TextView>(R.id.energy_text_view).text == "1.5" }
        click(detail, R.id.fan_three_btn)
        // The fan pick is not applied, only made before the screen finishes. The next visit must
        // still show fan three checked.
        detail.finish()
        val again = open(main, "Aircon")
        waitUntil { again.findViewById<TextView>(R.id.energy_text_view).text == "1.5" }
        assertEquals(true, again.findViewById<RadioButton>(R.id.fan_three_btn).isChecked)
    }

    @Test
    fun ruleDetailKeepsItsRuleThroughARotation() {
        val main = automation(R.string.v2_hd_rule)
        val detail = recreate(open(main, "Porch"))
        waitUntil { detail.findViewById<TextView>(R.id.name_text_view).text == "Porch" }
        // the edit saves the same rule, not a new one
        shadowOf(detail).clickMenuItem(R.id.edit_button)
        detail.findViewById<EditText>(R.id.rule_name_editText).setText("Porch light")
        click(detail, R.id.save_button)
        waitUntil { rule("Porch light") != null }
        // The old name is gone and the new one is present, so the edit renamed the rule and did
        // not add a second one.
        assertEquals(null, rule("Porch"))
    }

    /**
     * Returns null when no rule has that name. The safe call skips rules with no name field.
     */
    private fun rule(name: String) = panel()["rules"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["name"]?.asString == name }

    /** Moves [seek] to [progress] as a finger would: its listener sees the stop of the touch. */
    private fun slide(seek: SeekBar, progress: Int) {
        seek.progress = progress
        // Only onStopTrackingTouch is called, so code that acts when a touch stops sees the new
        // progress.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
    }

    private fun group(name: String) = panel()["groups"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["name"].asString == name }
    private fun room(name: String) = panel()["rooms"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["room_name"].asString == name }
    /**
     * Unlike group and room, this uses first, so an unknown sid throws instead of returning null.
     */
    private fun device(sid: String) = panel()["devices"].asJsonArray.map { it.asJsonObject }.first { it["device_id"].asString == sid }

    /** Ticks the row showing [name] in [a]'s multi-select device list. */
    private fun check(a: Activity, name: String) {
        waitUntil { row(a, R.id.recycler_view, name) != null }
        // Clicks the row's checkbox, which marks the device for the add or delete button.
        row(a, R.id.recycler_view, name)!!.findViewById<View>(R.id.checkbox).performClick()
    }

    /** Types [name] into the latest dialog's [field] and presses OK. */
    private fun enterName(field: Int, name: String) {
        // The `!!` fails if no dialog is showing. The name goes into the field of the latest
        // alert.
        val dialog = alert()!!
        dialog.findViewById<EditText>(field)!!.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * The latest alert's message text, used where a refusal comes as a dialog and not as a toast.
     */
    private fun message() = alert()!!.findViewById<TextView>(android.R.id.message)!!.text

    private fun choose(item: Int) {
        // performItemClick with no view calls the dialog's item listener. Idling then runs
        // whatever it posted.
        alert()!!.listView.performItemClick(null, item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun scene(name: String) = panel()["scenes"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["name"].asString == name }

    /** Taps "add action" (or the action [button]) on [host] and saves EditActionFragment's action as [pick] sets it. */
    private fun addAction(host: Activity, button: Int = R.id.add_action_button, pick: (Activity) -> Unit = {}) {
        click(host, button)
        // The pick runs on the opened EditActionActivity before it saves. Its result then goes
        // back to the host.
        result(host, EditActionActivity::class.java) { pick(it); click(it, R.id.save_button) }
    }

    /** Starts the screen [host] asked a result of, lets [fill] fill and save it, and hands its result back. */
    private fun <T : Activity> result(host: Activity, cls: Class<T>, fill: (T) -> Unit) {
        // Takes the host's request from its shadow and starts the requested class with the same
        // intent. After fill, the edit screen's result code and data are handed back to the host.
        waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        val request = shadowOf(host).nextStartedActivityForResult
        val edit = start(cls, request.intent)
        fill(edit)
        shadowOf(host).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // Idling lets the host handle the returned result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Taps the view [id] in the row showing [name] of [a]'s list. */
    private fun tap(a: Activity, name: String, id: Int) = row(a, R.id.recycler_view, name)!!.findViewById<View>(id).performClick()

    /** In the latest item dialog picks [item], then confirms the dialog that follows. */
    private fun chooseAndConfirm(item: Int) {
        // The choice opens a second dialog, a confirmation. Its positive button carries out the
        // delete.
        choose(item)
        val confirm = alert()!!
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
}
