/*
 * Shows a QR code built from the QRCodeGenerateData passed in the arguments and offers three
 * exits. onCreateView reads the data, builds the bitmap with createQRCodeBitmap and shows it.
 * onDestroy recycles that bitmap, so it depends on onCreateView having set the lateinit field. OK
 * either restarts at the login screen or logs out, depending on app type and entry source. Manual
 * replaces this fragment with WifiSetupFragment2_5_AutoScanIPCamAP, and the menu's cancel item
 * asks for confirmation before finishing the activity.
 */
package com.garlenex.fourSecure.wifiSetup

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.LoginActivity
import com.google.zxing.EncodeHintType

import net.glxn.qrgen.android.QRCode

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment4_QRcode_Result : CommandFragment() {
    private lateinit var mQRcodebitmap: Bitmap
    private var mMenuItemCancelButton: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_wifi_setup4_qrcode_result, container, false)

        setHasOptionsMenu(true)

        val mOKButton = v.findViewById<Button>(R.id.ok_button)
        val mManualButton = v.findViewById<Button>(R.id.manual_button)
        val mQRcodeImageView = v.findViewById<ImageView>(R.id.qrcode_imageview)

        // The caller must put a QRCodeGenerateData under KEY_EXTRA_QRCODE_DATA, because
        // newInstance sets no arguments. Missing arguments throw at the !!, and a wrong type
        // throws at the cast.
        val qrCodeGenerateData = arguments!!.getSerializable(KEY_EXTRA_QRCODE_DATA) as QRCodeGenerateData

        mQRcodebitmap = this.createQRCodeBitmap(qrCodeGenerateData)
        mQRcodeImageView.setImageBitmap(mQRcodebitmap)

        mOKButton.setOnClickListener {
            // Started from login (4Secure / 4Both) or a 4Door app: restart at the login screen
            if (AppType.getCurrent() == AppType._4Secure
                    && (getActivity() as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN
                    || AppType.getCurrent() == AppType._4Both
                    && (getActivity() as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.LOGIN
                    || AppType.getCurrent() == AppType._4Door) {
                // Because && binds tighter than ||, this branch runs for 4Secure or 4Both only
                // when mSource is LOGIN, and for 4Door from any source. The task's activities are
                // finished and static items cleared, then a fresh login screen is started from
                // MyApplication's instance rather than the finishing activity.
                requireActivity().finishAffinity()
                UIHelper.logoutOrQuitCleanUpStaticItems()

                val intent = LoginActivity.newIntent(MyApplication.getInstance())
                MyApplication.getInstance().startActivity(intent)
            } else {
                // move to login
                val activity = getActivity() as SingleFragmentActivity
                UIHelper.logout(activity, null)
            }
        }

        mManualButton.setOnClickListener {
            val fragmentManager = requireActivity().supportFragmentManager
            val f = WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
            // The replace uses slide animations and is not added to the back stack.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fragment_container, f, WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP).commit()
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard keeps an already recycled bitmap from being recycled again.
        if (!mQRcodebitmap.isRecycled) {
            mQRcodebitmap.recycle()

            // Suggest a garbage collection run
            System.gc()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_cancel_button, menu)

        mMenuItemCancelButton = menu!!.findItem(com.garlenex.homeportal.us.R.id.cancel_button)
        mMenuItemCancelButton?.isVisible = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the cancel click, and every other item goes to the superclass.
        return if (item.itemId == com.garlenex.homeportal.us.R.id.cancel_button) {
            showExitWizardDialog()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun createQRCodeBitmap(qrCodeGenerateData: QRCodeGenerateData): Bitmap {
        val params = JSONObject()
        // If a put throws JSONException, the error is only logged. The QR code is then built from
        // whatever keys were added before the failure.
        try {
            params.put("ssid", qrCodeGenerateData.ssid)
            params.put("auth", qrCodeGenerateData.auth)
            params.put("wpapsk", qrCodeGenerateData.password)
            params.put("hidden", qrCodeGenerateData.hidden)
            params.put("mac", qrCodeGenerateData.mac)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }


        val qrCode = QRCode.from(params.toString())
        // Converts 250 dp to pixels for this screen, for example 750 px at density 3. Any fraction
        // is dropped by toInt below.
        val pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f, resources.displayMetrics)
        val marginSize = 1
        qrCode.withSize(pxSize.toInt(), pxSize.toInt())
        // A margin of 1 asks ZXing for a quiet zone of one module around the code.
        qrCode.withHint(EncodeHintType.MARGIN, marginSize)


        return qrCode.bitmap()
    }

    private fun showExitWizardDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
        // Only a positive button is set, and choosing it finishes the whole activity, not just
        // this fragment.
        builder.setPositiveButton(R.string.v2_yes) { dialog, which -> requireActivity().finish() }
        val dialog = builder.create()
        mDialogs.add(dialog)
        dialog.show()
    }

    companion object {

        const val KEY_EXTRA_QRCODE_DATA = "key_extra_qrcode_data"

        fun newInstance(): WifiSetupFragment4_QRcode_Result {
            return WifiSetupFragment4_QRcode_Result()
        }
    }


}
