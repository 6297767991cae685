/*
 * Walks the Wi-Fi setup wizard through both of its routes. The QR route types an SSID and a
 * password, then decodes the drawn QR image with ZXing and checks the JSON fields it holds. The
 * access-point route runs a CameraApServer on the port taken from vdp_command_prefix and sets the
 * phone's scan results and current connection through the WifiManager shadow. It then checks what
 * the camera saved and learned, and how many times it was reset. Because the wizard swaps
 * fragments, screen and waitFor look for the topmost resumed, visible fragment of a class rather
 * than for a view id.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import homeportal.CameraApServer
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import com.garlenex.fourSecure.AppTest
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.login.LoginActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Wi-Fi setup wizard: device type, then the QR-code route or the camera access-point route. */
class WifiSetupTest : AppTest() {
    /**
     * The cameras seed file gives the account used by login() in these tests.
     */
    override val seed = "src/test/resources/cams/seed.json"


    // screens of earlier tests keep polling with their expired tokens; their 401s must not log this test's session out
    @org.junit.Before
    fun forgetEarlierSessions() = com.garlenex.fourSecure.command.CommandFragment.clearTokenExpirationListener()

    /**
     * Wi-Fi scan results need location permission on recent Android, so both location permissions
     * are granted before each test.
     */
    @Before
    fun locationGranted() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /** The wizard's screen on top (the hidden waiting-cursor screens aside). */
    private fun <T> screen(wizard: Activity, cls: Class<T>): T? = (wizard as FragmentActivity).supportFragmentManager.fragments
            .lastOrNull { cls.isInstance(it) && !it.isHidden && it.isResumed }?.let { cls.cast(it) }

    /**
     * Waits until a screen of [cls] is on top and returns it, looking it up a second time after
     * the wait.
     */
    private fun <T> waitFor(wizard: Activity, cls: Class<T>): T { waitUntil { screen(wizard, cls) != null }; return screen(wizard, cls)!! }

    /** Picks the device whose button shows [image] on the wizard's first screen, and passes its start screen. */
    fun pickDevice(wizard: Activity, image: Int) {
        // The device buttons sit in the first child of the first child of the container; a change
        // to that layout breaks this lookup.
        val buttons = (wizard.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until buttons.childCount).map { buttons.getChildAt(it) as ImageButton }
                .first { shadowOf(it.drawable).createdFromResId == image }.performClick()
        // Passes the start screen that follows the device choice.
        waitFor(wizard, WifiSetupFragment1_WifiSetup::class.java).view!!.findViewById<View>(R.id.next_button).performClick()
    }

    /** Types into the field as a keyboard does (into its text, which the screen may hold on to). */
    fun type(v: View, id: Int, text: String) { v.findViewById<EditText>(id).text.append(text) }

    /**
     * Reads the QR image pixel by pixel, decodes it with ZXing and parses the text as JSON; decode
     * throws when no code is found.
     */
    private fun qr(image: ImageView): JSONObject {
        val b = (image.drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride of the width, the layout
        // RGBLuminanceSource reads.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return JSONObject(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text)
    }

    @Test
    fun qrCodeRouteFromTheLoginShowsTheWifiAsAQrCode() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.wifiSetupButton).performClick()
        val wizard = next(login)
        pickDevice(wizard, R.drawable.btn_newuser_vdp)
        waitFor(wizard, WifiSetupFragment2_SelectRouteToSetup::class.java).view!!.findViewById<View>(R.id.qrcode_button).performClick()

        val form = waitFor(wizard, WifiSetupFragment3_QRcodeGenerate::class.java).view!!
        type(form, R.id.password_editText, "secret99")
        form.findViewById<View>(R.id.generate_button).performClick()   // no SSID: refused
        waitUntil { true }
        // No result screen appears after the refused generate.
        assertNull(screen(wizard, WifiSetupFragment4_QRcode_Result::class.java))

        type(form, R.id.ssid_editText, "HomeNet")
        form.findViewById<View>(R.id.generate_button).performClick()
        val code = qr(waitFor(wizard, WifiSetupFragment4_QRcode_Result::class.java).view!!.findViewById(R.id.qrcode_imageview))
        // The code carries ssid, auth, wpapsk and hidden; for a typed network the wizard writes
        // WPA2PSK and hidden "0".
        assertEquals(listOf("HomeNet", "WPA2PSK", "secret99", "0"), listOf("ssid", "auth", "wpapsk", "hidden").map { code.getString(it) })
    }

    /** Taps the row of [list] showing [text] (the list laid out on a tall screen first). */
    private fun tapRow(list: RecyclerView, text: String) {
        // Measuring at 1080 by 6000 binds every row of the short list as a child, so the row can
        // be found among the list's children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.wifi_ap_text_view).text == text }.findViewById<View>(R.id.clickable_row).performClick()
    }

    /**
     * The latest AlertDialog's message, or null when the latest dialog is not an AlertDialog or no
     * longer shows.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun accessPointRouteFromTheCamerasTabPutsTheCameraOnTheHomeWifi() {
        // The camera listens on the port of vdp_command_prefix, where the wizard sends its camera
        // commands, and reports the two networks given.
        val cam = CameraApServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.vdp_command_prefix)).port,
                "HomeNet/WPA2PSK/AES", "Guest/OPEN/NONE")
        try {
            // what the phone sees around it, and (when the wizard asks to join it) the camera's access point
            val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
            // The scan shows the camera's access point next to another network, and the connection
            // already reports the camera's SSID, quoted as Android returns it.
            wifi.setScanResults(listOf("Neighbour", "VDP_A1B2C3").map { ScanResult().apply { SSID = it } })
            wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"VDP_A1B2C3\"") })

            val main = login()
            // Tabs appear once the main screen has loaded; the camera tab is then found by its
            // icon resource.
            waitUntil { main.findViewById<TabLayout>(R.id.tabs).tabCount > 0 }
            val tabs = main.findViewById<TabLayout>(R.id.tabs)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { shadowOf(it.icon).createdFromResId == R.drawable.tab_cam }.select()
            waitUntil { true }
            // The add item in the camera tab's menu starts the wizard.
            shadowOf(main).clickMenuItem(R.id.add_button)
            val wizard = next(main)
            pickDevice(wizard, R.drawable.btn_newuser_vdp)
            waitFor(wizard, WifiSetupFragment2_SelectRouteToSetup::class.java).view!!.findViewById<View>(R.id.manual_button).performClick()

            val aps = waitFor(wizard, WifiSetupFragment2_6_AutoScannedIPCamAPListShown::class.java).view!!
            // The row for the camera's access point.
            tapRow(aps.findViewById(R.id.list), "VDP_A1B2C3")
            aps.findViewById<View>(R.id.next_button).performClick()

            val survey = waitFor(wizard, WifiSetupFragment4_ScannedListShown::class.java).view!!
            // The networks the camera reports; HomeNet is chosen.
            tapRow(survey.findViewById(R.id.list), "HomeNet")
            survey.findViewById<View>(R.id.next_button).performClick()

            val password = waitFor(wizard, WifiSetupFragment5_0_EnterWifiPassword_4Secure::class.java).view!!
            password.findViewById<View>(R.id.next_button).performClick()   // no password: the camera refuses it
            waitUntil { dialogText() == wizard.getString(R.string.v2_wifi_wizard_device_connect_to_wifi_error) }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // Waits for the error dialog to close, so the next error check cannot match this one.
            waitUntil { dialogText() == null }
            type(password, R.id.password_text_field, "secret99")
            password.findViewById<View>(R.id.next_button).performClick()

            val name = waitFor(wizard, WifiSetupFragment5_5_EnterDeviceName::class.java).view!!
            assertFalse(name.findViewById<View>(R.id.next_button).isEnabled)   // no name yet
            type(name, R.id.name_text_field, "Porch")
            name.findViewById<View>(R.id.next_button).performClick()
            waitFor(wizard, WifiSetupFragment6_Finished::class.java)
            // The camera saved the chosen network with the typed password, learned the name, and
            // was reset exactly once.
            assertEquals(listOf("HomeNet", "WPA2PSK", "secret99"), listOf("ssid", "auth_mode", "wpapsk").map { cam.saved!![it] })
            assertEquals("Porch", cam.learned!!["dev_name"])
            assertEquals(1, cam.resets)
        } finally {
            // The camera server is stopped even when an assertion fails, freeing its port for
            // later tests.
            cam.stop()
        }
    }
}
