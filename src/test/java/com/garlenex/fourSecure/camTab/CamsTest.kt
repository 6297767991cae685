/*
 * Drives the Cameras tab through Robolectric against a seeded HomePortal server, and checks each
 * user action by reading the server's JSON back through camera(). Most tests go through camsTab(),
 * which logs in and selects the tab, then reach the camera cells through cams(). From a cell they
 * open the full-screen view with fullScreen() or a settings screen with setting(), and next()
 * hands back whatever activity a click started. Tests that need a switch the shipped flavor keeps
 * off install an overriding flavor with useFlavor, and buildFlavor() puts back the flavor captured
 * when the test instance was built. Because the screens post delayed work, waitTicking also moves
 * the main looper's clock on while it polls.
 */
package com.garlenex.fourSecure.camTab

import android.Manifest
import android.app.Activity
import android.os.Looper
import java.time.Duration
import android.app.KeyguardManager
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.flavor.Flavor4SecureUSFlavor
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import homeportal.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Cameras tab against the HomePortal stand-in (seed with two IP cameras, an IR camera, a door lock). */
@Config(shadows = [ShadowDisplaySurfaceView::class])
class CamsTest : AppTest() {
    /**
     * Each test starts from this seed, so the names the tests look for, such as "Front cam", and
     * the device ids they read are fixed by it.
     */
    override val seed = "src/test/resources/cams/seed.json"

    // screens of earlier tests keep polling with their expired tokens; their 401s must not log this test's session out
    @org.junit.Before
    fun forgetEarlierSessions() = com.garlenex.fourSecure.command.CommandFragment.clearTokenExpirationListener()

    /** Logs in and opens the Cameras tab; returns the main activity. */
    private fun camsTab(): Activity {
        // Granted before login, so the permission is already held by the time any camera screen
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = login()
        // The tab bar is null, or has no tabs, until the main screen has built it; the elvis turns
        // a missing bar into 0, since `?:` binds tighter than `>`.
        waitUntil { main.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 0 }
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { shadowOf(it.icon).createdFromResId == R.drawable.tab_cam }.select()
        return main
    }

    /**
     * single() requires exactly one IPCamDeviceFragment on the main screen; its child fragments of
     * type P2PCameraDeviceFragment are the camera cells, in the child manager's order, hidden ones
     * included.
     */
    private fun cams(main: Activity) = (main as FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<IPCamDeviceFragment>().single().childFragmentManager.fragments.filterIsInstance<P2PCameraDeviceFragment>()

    /**
     * Collects the text of every TextView under [v], depth first in child order, with hidden views
     * included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lays [v] out on a tall screen (Robolectric draws nothing by itself) and returns it. */
    fun <T : View> laidOut(v: T): T {
        // Both measure specs are EXACTLY, so the view takes 1080 by 6000 pixels whatever its own
        // layout params say, and a RecyclerView of that size binds rows for as many items as fit.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 6000)
        return v
    }

    /**
     * Looks a device up by device_id among the first panel's devices. Tests keep the returned
     * object across actions and read it afterwards, so they rely on it being the server state's
     * own entry rather than a copy.
     */
    fun camera(sid: String): JsonObject = State.find(server.state().panels()[0].asJsonObject.getAsJsonArray("devices"), "device_id", sid)

    @Test
    fun camsTabListsIRCamerasAndConnectsEachIPCameraCell() {
        val main = camsTab()
        // Two cells are expected to end up shown with their play buttons up; the IR camera and the
        // door lock in the seed get no cells.
        waitUntil { cams(main).count { it.view!!.visibility == View.VISIBLE && it.view!!.findViewById<View>(R.id.play).visibility == View.VISIBLE } == 2 }
        val cells = cams(main).filter { it.view!!.visibility == View.VISIBLE }
        // The visible cells' names, in fragment order, must be exactly the two IP cameras.
        assertEquals(listOf("Front cam", "Door VDP"), cells.map { it.view!!.findViewById<TextView>(R.id.name_text_view).text.toString() })
        // the relay's frames reach each cell
        waitUntil { cells.all { (it.view!!.findViewById<ImageView>(R.id.mjpeg_view).drawable) != null } }

        main.findViewById<View>(R.id.ircams_text_view).performClick()
        val irList = main.findViewById<View>(R.id.ircams_recycler_view)
        // The IR list is hidden until its header is clicked; laying it out makes its rows exist,
        // so their texts can be read.
        waitUntil { irList.visibility == View.VISIBLE && "Porch IR" in texts(laidOut(irList)) }
    }

    /** Opens [name]'s cell full screen from the Cameras tab once its relay is up. */
    private fun fullScreen(name: String, main: Activity = camsTab()): Activity {
        // Polls until some cell belongs to [name] and shows its play button; mDevice may be null
        // while a cell is still binding, hence the safe calls.
        waitUntil { cams(main).any { it.mDevice?.getDeviceData()?.name == name && it.view!!.findViewById<View>(R.id.play).visibility == View.VISIBLE } }
        // Robolectric's KeyguardManager calls back the (null) dismiss callback unless the phone is locked
        shadowOf(main.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The cell is picked again by name from a freshly read fragment list; its play button
        // opens the full-screen activity that next() returns.
        cams(main).first { it.mDevice?.getDeviceData()?.name == name }.view!!.findViewById<View>(R.id.play).performClick()
        return next(main)
    }

    /** The message of the dialog on screen, if any. */
    private fun dialogText() = alert()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** [waitUntil], with the main looper's clock moving on too (the screens post delayed work). */
    private fun waitTicking(timeoutMs: Long = 10000, done: () -> Boolean) =
            waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /**
     * Taps the positive button of the dialog on screen; alert()!! fails the test at once if no
     * dialog is showing.
     */
    private fun yes() = alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun fullScreenConnectsTalksSnapsRecordsUnlocksAndHangsUp() {
        val detail = fullScreen("Front cam")
        // Taken before any action; the capture and mic checks below read fields that the app's
        // requests later set on this object.
        val cam = camera("XF:001d94aabb01")
        val mic = detail.findViewById<View>(R.id.mic_image_view)
        waitTicking { mic.isEnabled }   // the P2P audio/video sessions are up

        detail.findViewById<View>(R.id.capture_image_view).performClick()
        // Each press is checked through the latest toast before the next press, so the snapshot's
        // toast cannot be taken for the recording's.
        waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == detail.getString(R.string.v2_mg_cm_snapshot_ok) }
        detail.findViewById<View>(R.id.record_image_view).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == detail.getString(R.string.v2_mg_cm_record_ok) }
        // The captures array holds one entry per request in the order they arrived: the snapshot
        // first, then the recording.
        assertEquals("[\"img\",\"video\"]", cam.get("captures").toString())

        mic.performClick()
        // After the mic tap the camera's speak field must read unmute; hanging up below sets it
        // back to mute.
        waitUntil { State.str(cam, "speak", "") == "unmute" }

        val unlock = detail.findViewById<View>(R.id.unlock_image_view)
        waitUntil { unlock.isEnabled }
        unlock.performClick()
        // The unlock asks for confirmation first; yes() accepts it.
        yes()
        waitTicking { dialogText() == detail.getString(R.string.v2_mg_door_has_been_unlocked) }
        // The unlock goes to the lock device ZB:0008, not to the camera, and lands in that
        // device's request_value.
        assertEquals("0", State.str(camera("ZB:0008"), "request_value", ""))

        detail.findViewById<View>(R.id.back_button).performClick()
        // Going back asks before hanging up; after yes() the screen finishes and the camera's
        // speak field returns to mute.
        yes()
        waitUntil { detail.isFinishing }
        assertEquals("mute", State.str(cam, "speak", ""))
    }

    @Test
    fun aDoorVDPLightsItsNightLightAndShowsALostConnection() {
        // The anonymous subclass keeps all of the US flavor but turns on the night light for video
        // door phones; buildFlavor() removes it after the test.
        useFlavor(object : Flavor4SecureUSFlavor() { override fun isEnableNightModeForVDP() = true })
        val detail = fullScreen("Door VDP")
        detail.findViewById<View>(R.id.vdpNightModeFlash).performClick()
        // The night-light button's request reaches this camera as night_mode "1".
        waitUntil { State.str(camera("XF:001d94aabb02"), "night_mode", "") == "1" }
        // the stand-in camera sends no video: the session's alive check gives up on it
        waitTicking(40000) { dialogText() == detail.getString(R.string.v2_mg_cm_lost_connection_message) }
        // Accepting the lost-connection dialog closes the screen.
        yes()
        waitUntil { detail.isFinishing }
        // the channel's DELETE reaches the stand-in after its network delay
        waitUntil { camera("XF:001d94aabb02").get("p2p_channel") == null }
    }

    /** Picks [item] in [name]'s settings menu on the Cameras tab; returns the screen it opens. */
    private fun setting(main: Activity, name: String, item: Int): Activity {
        // The settings gear shows only once the named cell is ready, so this polls for it before
        // clicking.
        waitUntil { cams(main).any { it.mDevice?.getDeviceData()?.name == name && it.view!!.findViewById<View>(R.id.setting).visibility == View.VISIBLE } }
        cams(main).first { it.mDevice?.getDeviceData()?.name == name }.view!!.findViewById<View>(R.id.setting).performClick()
        // The gear opens a list dialog, taken here as the latest shown dialog.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The row is matched by its label, comparing each adapter item's toString() with the
        // string resource [item]; first() throws if the menu lacks it.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == main.getString(item) }
        // performItemClick with a fresh view from the adapter runs the dialog's item listener as a
        // tap would.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        return next(main)
    }

    /** Waits for [bar] to show [from], then drags it to [to]. */
    private fun slide(bar: SeekBar, from: Int, to: Int) {
        // Waiting for [from] first makes sure the drag starts from the value the camera reported.
        waitUntil { bar.progress == from }
        // Setting progress in code reports the change as not from the user and ends no drag, so
        // onStopTrackingTouch is then called by hand on the shadow's listener.
        bar.progress = to
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    @Test
    fun cameraSettingsSetTheChimeVideoMotionRegionsDoorLockAndName() {
        val main = camsTab()
        val cam = camera("XF:001d94aabb01")

        // The chime bar is expected to start at 50; dragging it to 80 is saved as spk_volume "80".
        slide(setting(main, "Front cam", R.string.v2_hd_chime_volume).findViewById(R.id.chime_seekBar), 50, 80)
        waitUntil { State.str(cam, "spk_volume", "") == "80" }
        // brightness -100..100 on a 0..200 bar
        val video = setting(main, "Front cam", R.string.v2_cm_hd_video_adjustment)
        // With brightness offset by 100 on the bar, position 150 is brightness 50, and position
        // 180 becomes the saved "80".
        slide(video.findViewById(R.id.brightness_seekBar), 150, 180)
        waitUntil { State.str(cam, "brightness", "") == "80" }
        video.findViewById<View>(R.id.flip_video_switch).performClick()
        waitUntil { State.str(cam, "video_flip", "") == "1" }

        val motion = setting(main, "Front cam", R.string.v2_cm_motion_detection)
        val sensitivity = motion.findViewById<Spinner>(R.id.region1_sensitivity_spinner)
        // The region's sensitivity must show the loaded 90 before the form is changed.
        waitUntil { sensitivity.selectedItem == 90 }
        motion.findViewById<View>(R.id.region1_switch).performClick()
        // Position 39 of the spinner is expected to be saved as region_0_threshold "40" once Save
        // is pressed.
        sensitivity.setSelection(39)
        motion.findViewById<View>(R.id.save_button).performClick()
        waitUntil { State.str(cam, "region_0_threshold", "") == "40" }
        assertEquals("1", State.str(cam, "motion_enable", ""))   // a region is on

        val locks = setting(main, "Front cam", R.string.v2_cm_doorlock_binding)
        val rows = locks.findViewById<RecyclerView>(R.id.recycler_view)
        // Exactly one lock is offered, and it starts ticked; unticking it and submitting empties
        // the camera's lock list.
        waitUntil { laidOut(rows).childCount == 1 && rows.getChildAt(0).findViewById<CheckBox>(R.id.checkbox).isChecked }
        assertEquals(listOf("Front lock"), texts(rows.getChildAt(0)).filter { it == "Front lock" })
        rows.getChildAt(0).findViewById<CheckBox>(R.id.checkbox).performClick()
        locks.findViewById<View>(R.id.submit_button).performClick()
        // The default "-" makes a missing door_lock_list fail the wait, so only an emptied list
        // gives "".
        waitUntil { State.str(cam, "door_lock_list", "-") == "" }

        val rename = setting(main, "Front cam", R.string.v2_de_name)
        val field = rename.findViewById<EditText>(R.id.device_name_edit_text)
        assertEquals("Front cam", field.text.toString())
        field.setText("")
        rename.findViewById<View>(R.id.save_button).performClick()   // a blank name is refused
        waitUntil { ShadowToast.getTextOfLatestToast()?.toString() == rename.getString(R.string.v2_mg_required_cannot_be_blank) }
        field.setText("Garden cam")
        rename.findViewById<View>(R.id.save_button).performClick()
        // A valid name closes the screen, and the server then holds the new name.
        waitUntil { rename.isFinishing }
        assertEquals("Garden cam", State.str(cam, "name", ""))
    }

    /** Runs the app under [flavor] instead of the build's ("us"), as tabs' tests do; the build's comes back after the test. */
    private fun useFlavor(flavor: FlavorBase) {
        // Reflection reaches the lazy delegate behind FlavorFactory's instance and overwrites its
        // stored value, so later getFlavorInstance() calls return [flavor]; the previous flavor is
        // not handed back here, and buildFlavor() restores the build's.
        val lazy = FlavorFactory::class.java.getDeclaredField("sFlavorInstance\$delegate").apply { isAccessible = true }.get(FlavorFactory)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, flavor)
    }

    /**
     * Read when JUnit builds the test instance, before any test body swaps the flavor, so
     * buildFlavor() returns the app to this flavor after each test.
     */
    private val build = FlavorFactory.getFlavorInstance()

    @org.junit.After
    fun buildFlavor() = useFlavor(build)

    @Test
    fun aZ1PanelsOwnCameraBindsAndMovesAShutterAndSoundsTheSiren() {
        // The anonymous flavor turns on roller control for this test only.
        useFlavor(object : Flavor4SecureUSFlavor() { override fun isShowRollerControl() = true })
        val panel = server.state().panels()[0].asJsonObject
        // The firmware and the extra camera are put into the server state before login, so the app
        // sees a Z1 panel with its own camera from the start.
        panel.addProperty("fw_version", "Z1 0.0.2.26F")
        panel.getAsJsonArray("devices").add(JsonParser.parseString("""{"device_id":"XF:001d940a0b0c","name":"Panel cam","type":"device_type.ipcam","area":"1","no":"10","mac":"001d940a0b0c"}"""))
        val main = camsTab()

        val binding = setting(main, "Panel cam", R.string.v2_cm_roller_shutter_binding)
        val rows = binding.findViewById<RecyclerView>(R.id.recycler_view)
        // The binding list is laid out until it shows the shutter; the first row's radio button
        // then selects it.
        waitUntil { "Shutter" in texts(laidOut(rows)) }
        rows.getChildAt(0).findViewById<View>(R.id.radio_button).performClick()
        laidOut(rows)
        binding.findViewById<View>(R.id.submit_button).performClick()
        waitUntil { binding.isFinishing }
        // Submitting stores the shutter's device id in the camera's rolling_door_list.
        assertEquals("ZB:0009", State.str(camera("XF:001d940a0b0c"), "rolling_door_list", ""))

        val detail = fullScreen("Panel cam", main)
        val shutter = detail.findViewById<View>(R.id.shutter_control_image_view)
        // As with the unlock button, the shutter control is used only once it is enabled.
        waitUntil { shutter.isEnabled }
        shutter.performClick()
        // The up arrow sends request_value "1" to the shutter device ZB:0009.
        detail.findViewById<View>(R.id.up_image_view).performClick()
        waitUntil { State.str(camera("ZB:0009"), "request_value", "") == "1" }
        // the Z1 panel's camera sounds its siren
        detail.findViewById<View>(R.id.panic).performClick()
        // The panic button asks first; after yes() the camera's beep field holds the siren
        // request.
        yes()
        waitUntil { State.str(camera("XF:001d940a0b0c"), "beep", "") == "loud/180" }
    }

    @Test
    fun aZ1PanelsHomeTabShowsItsCamerasAgainAfterAnotherTab() {
        // Setting a Z1 firmware before login makes the home tab show the panel's cameras in a
        // ViewPager.
        server.state().panels()[0].asJsonObject.addProperty("fw_version", "Z1 0.0.2.26F")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = login()
        // The pager is looked up anew on each call, because it is gone while another tab is
        // selected and rebuilt on return.
        val pager = { main.findViewById<android.support.v4.view.ViewPager>(R.id.pager) }
        // each camera page has connected: its play button shows
        val connected = { pager()?.let { p -> p.childCount > 0 && (0 until p.childCount).all { p.getChildAt(it).findViewById<View>(R.id.play).visibility == View.VISIBLE } } == true }
        waitUntil { connected() }
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        repeat(2) {   // the tab's own home fragment comes back from the second return on
            tabs.getTabAt(1)!!.select()
            // A null pager proves that the home page's views are gone before the test goes back.
            waitUntil { pager() == null }
            tabs.getTabAt(0)!!.select()
            waitUntil { connected() }
        }
    }

    @Test
    fun playsBackSdCardRecordingsOnTheTimelineAndSwitchesLoopRecording() {
        useFlavor(object : Flavor4SecureUSFlavor() { override fun isEnableR3SDRecord() = true })   // a flavor with SD playback
        val main = camsTab()
        // The playback button appears on the cell only under this flavor, and only once the cell
        // is ready.
        waitUntil { cams(main).any { it.mDevice?.getDeviceData()?.name == "Front cam" && it.view!!.findViewById<View>(R.id.playback).visibility == View.VISIBLE } }
        cams(main).first { it.mDevice?.getDeviceData()?.name == "Front cam" }.view!!.findViewById<View>(R.id.playback).performClick()
        val playback = next(main)
        // The screen first shows a hint dialog whose texts include the drag instruction; its OK
        // button is pressed to reach the timeline.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true
                && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(playback.getString(R.string.v2_cm_sdplayback_drag_to_play)) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()

        // drag the timeline 1650 s back from now, into the clip recorded 30 minutes ago, and let go
        val rule = playback.findViewById<TimeRuleView>(R.id.trv_time)
        // At 1800 pixels wide, the move from x=100 to x=1750 below drags 1650 pixels, which at one
        // second per pixel gives the 1650 seconds named above.
        rule.layout(0, 0, 1800, 100)   // one pixel a second
        // Down, move and up are fed straight to onTouchEvent, with the up at the move's x, so the
        // release point is 1750.
        rule.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
        rule.onTouchEvent(MotionEvent.obtain(0, 10000, MotionEvent.ACTION_MOVE, 1750f, 50f, 0))
        rule.onTouchEvent(MotionEvent.obtain(0, 20000, MotionEvent.ACTION_UP, 1750f, 50f, 0))
        val cam = camera("XF:001d94aabb01")
        // Letting go asks the camera to play from the chosen time, and its playback field then
        // starts with "play ".
        waitTicking(20000) { State.str(cam, "playback", "").startsWith("play ") }
        // The P2P source switches from live to recorded video.
        assertEquals("recorded", State.str(cam, "p2p_source", ""))

        // the same flavor offers the camera's SD loop recording among its settings
        val sd = setting(main, "Front cam", R.string.v2_cm_setting_sdrecording)
        val toggle = sd.findViewById<CompoundButton>(R.id.toggle)
        // Loop recording starts switched on.
        waitUntil { toggle.isChecked }
        // Marked pressed before the click, as a finger would leave it.
        toggle.isPressed = true
        toggle.performClick()
        // Turning it off is saved as loop_record "0".
        waitUntil { State.str(cam, "loop_record", "") == "0" }
    }
}
