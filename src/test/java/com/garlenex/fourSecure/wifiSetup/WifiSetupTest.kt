package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.app.Activity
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

    @Before
    fun locationGranted() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /** The wizard's screen on top (the hidden waiting-cursor screens aside). */
    private fun <T> screen(wizard: Activity, cls: Class<T>): T? = (wizard as FragmentActivity).supportFragmentManager.fragments
            .lastOrNull { cls.isInstance(it) && !it.isHidden && it.isResumed }?.let { cls.cast(it) }

    private fun <T> waitFor(wizard: Activity, cls: Class<T>): T { waitUntil { screen(wizard, cls) != null }; return screen(wizard, cls)!! }

    /** Picks the device whose button shows [image] on the wizard's first screen, and passes its start screen. */
    fun pickDevice(wizard: Activity, image: Int) {
        val buttons = (wizard.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (0 until buttons.childCount).map { buttons.getChildAt(it) as ImageButton }
                .first { shadowOf(it.drawable).createdFromResId == image }.performClick()
        waitFor(wizard, WifiSetupFragment1_WifiSetup::class.java).view!!.findViewById<View>(R.id.next_button).performClick()
    }

    /** Types into the field as a keyboard does (into its text, which the screen may hold on to). */
    fun type(v: View, id: Int, text: String) { v.findViewById<EditText>(id).text.append(text) }

    private fun qr(image: ImageView): JSONObject {
        val b = (image.drawable as BitmapDrawable).bitmap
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
        assertNull(screen(wizard, WifiSetupFragment4_QRcode_Result::class.java))

        type(form, R.id.ssid_editText, "HomeNet")
        form.findViewById<View>(R.id.generate_button).performClick()
        val code = qr(waitFor(wizard, WifiSetupFragment4_QRcode_Result::class.java).view!!.findViewById(R.id.qrcode_imageview))
        assertEquals(listOf("HomeNet", "WPA2PSK", "secret99", "0"), listOf("ssid", "auth", "wpapsk", "hidden").map { code.getString(it) })
    }
}
