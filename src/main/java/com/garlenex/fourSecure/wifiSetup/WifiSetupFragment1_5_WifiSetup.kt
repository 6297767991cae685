/*
 * Shows a step of the Wi-Fi setup wizard whose text and picture depend on an integer type, then
 * routes the user onward when Next is tapped. The caller sets the type and an edit flag before
 * display. Both are written to the saved-state Bundle and read back in onCreateView, so they
 * survive recreation. onCreateView also checks the coarse and fine location permissions. If either
 * is missing, it shows a blocking dialog that requests both with code 200, and the answer arrives
 * in onRequestPermissionsResult. The Next handler repeats the check at tap time, so a grant made
 * in between takes effect without rebuilding the view.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * [Fragment] containing description to Wi-Fi setup
 */
class WifiSetupFragment1_5_WifiSetup : CommandFragment() {

    /**
     * Selects both the description shown and the next screen. It is 0 when setType is never
     * called. Values other than 0, 1, 3 and 4 leave the layout's own text and image untouched.
     */
    private var mType = 0
    /**
     * Within this class it is only saved and restored across recreation; it is set through
     * setIsEdit.
     */
    var mIsEditIPCAm = false

    /**
     * Call this before the view is created, since onCreateView reads mType once when it builds the
     * description.
     */
    fun setType(type: Int) {
        mType = type
    }

    fun setIsEdit(bEdit: Boolean) {
        mIsEditIPCAm = bEdit
    }

    /**
     * The keys "mType" and "mIsEditIPCAm" must match the ones read back in onCreateView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mType", mType)
        outState.putBoolean("mIsEditIPCAm", mIsEditIPCAm)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (savedInstanceState != null) {
            // The current field value is the fallback, so a Bundle that lacks a key leaves the
            // field as it was.
            mType = savedInstanceState.getInt("mType", mType)
            mIsEditIPCAm = savedInstanceState.getBoolean("mIsEditIPCAm", mIsEditIPCAm)
        }
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_wifi_setup1_5_secom_z1, container, false)
        val mNextButton = v.findViewById<Button>(R.id.next_button)

        // Display appropriate description depends on the panel to add/change
        val mDescript1 = v.findViewById<TextView>(R.id.descriptionA)
        val mDescript2 = v.findViewById<TextView>(R.id.descriptionB)
        val mImage = v.findViewById<ImageView>(R.id.app_image_view)

        // All four cases use the same two strings and differ only in the image; for example, type
        // 1 shows factory_reset_z_1 and type 4 shows factory_reset_ipcam_1.
        when (mType) {
            0 -> {
                mDescript1.text = getString(R.string.v2_wifi_wizard_ap_duration)
                mDescript2.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                mImage.setImageResource(R.drawable.factory_reset_h)
            }
            1 -> {
                mDescript1.text = getString(R.string.v2_wifi_wizard_ap_duration)
                mDescript2.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                mImage.setImageResource(R.drawable.factory_reset_z_1)
            }
            3 -> {
                mDescript1.text = getString(R.string.v2_wifi_wizard_ap_duration)
                mDescript2.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                mImage.setImageResource(R.drawable.factory_reset_ipcam_2)
            }
            4 -> {
                mDescript1.text = getString(R.string.v2_wifi_wizard_ap_duration)
                mDescript2.text = getString(R.string.v2_wifi_wizard_reenter_ap_panel)
                mImage.setImageResource(R.drawable.factory_reset_ipcam_1)
            }
        }

        mNextButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Permissions are read at tap time rather than reused from onCreateView, so a
                    // grant given through the dialog in between is seen here.
                    val permissionCheck1 = ContextCompat.checkSelfPermission(
                        requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    val permissionCheck2 = ContextCompat.checkSelfPermission(
                        requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    // Both permissions must be granted; if either is missing, the user is sent to
                    // the leave-app screen instead.
                    if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                        // Load next fragment to instruct user on what to do
                        if (mType == 0 || mType == 3) {
                            // Types 0 and 3 go straight to the access-point scan screen through
                            // the fragment manager with a tag, without consulting the flavor.
                            requireActivity().supportFragmentManager
                                .beginTransaction()
                                .setCustomAnimations(
                                    R.anim.enter_from_right, R.anim.exit_to_left
                                )
                                .replace(
                                    R.id.fragment_container,
                                    WifiSetupFragment2_5_AutoScanIPCamAP.newInstance(),
                                    WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_5_AUTO_SCAN_IP_CAM_AP
                                )
                                .commit()
                        } else {
                            // Every other type lets the flavor decide: with QR setup shown, a
                            // route-selection screen is offered, otherwise the scan screen.
                            // Example: type 1 with QR shown and the R3 QR code hidden goes to
                            // route selection, while type 4 under the same flavor goes to the scan
                            // screen.
                            if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup) {
                                if (FlavorFactory.getFlavorInstance().isHideR3QRcode) {
                                    // When the flavor hides the R3 QR code, only type 4 skips
                                    // route selection.
                                    if (mType == 4) {
                                        UIHelper.replaceFragmentWithAnimationNext(
                                            activity as SingleFragmentActivity,
                                            WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                                        )
                                    } else {
                                        UIHelper.replaceFragmentWithAnimationNext(
                                            activity as SingleFragmentActivity,
                                            WifiSetupFragment2_SelectRouteToSetup.newInstance()
                                        )
                                    }
                                } else {
                                    UIHelper.replaceFragmentWithAnimationNext(
                                        activity as SingleFragmentActivity,
                                        WifiSetupFragment2_SelectRouteToSetup.newInstance()
                                    )
                                }
                            } else {
                                // Without QR setup there is no route choice, so every type that
                                // reaches this branch goes to the scan screen.
                                UIHelper.replaceFragmentWithAnimationNext(
                                    activity as SingleFragmentActivity,
                                    WifiSetupFragment2_5_AutoScanIPCamAP.newInstance()
                                )
                            }
                        }
                    } else {
                        // Reached when at least one location permission is missing at tap time.
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            WifiSetupFragment2_LeaveAppDescription.newInstance(),
                            WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION
                        )
                    }
                }
            })

        // Runs on every view creation, including after recreation, so a returning user without
        // both permissions sees the dialog again.
        val permissionCheck1 = ContextCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val permissionCheck2 = ContextCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION
        )
        // Either missing permission triggers the dialog, though the log text names only the coarse
        // one.
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w(
                "climax.4secure",
                "[WifiSetupFragment1_5_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted "
            )
            // define alert dialog
            val builder = AlertDialog.Builder(this.getContext())
            // set adnroid alert title
            builder.setTitle(R.string.v2_mg_android_permission_request)
            // set android alert message
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            // set positive button
            builder.setPositiveButton(
                R.string.v2_ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        // Asks for both permissions at once with request code 200, which
                        // onRequestPermissionsResult matches. Because this is the fragment's
                        // requestPermissions, the result comes back to this fragment.
                        requestPermissions(
                            arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 200 //PERMISSION_REQUEST_ACCESS_COARSE_LOCATION
                        )
                    }
                })
            val dialog = builder.create()
            // Back or an outside tap cannot dismiss it, so OK, which launches the permission
            // request, is the only way out.
            dialog.setCancelable(false)
            // Registered in mDialogs, inherited from CommandFragment, in addition to being shown.
            mDialogs.add(dialog)
            dialog.show()
        }
        return v
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        LogUtils.i(
            "climax.4secure",
            "[WifiSetupFragment1_5_WifiSetup][onRequestPermissionsResult] requescode = $requestCode"
        )
        // This only logs the outcome and does not navigate, so the user still has to tap Next,
        // which re-checks both permissions. Code 200 looks only at the first result, which is
        // coarse location because it is first in the request array. An empty array, as Android
        // delivers when the request is interrupted, is logged as rejected.
        when (requestCode) {
            200 ->       // PERMISSION_REQUEST_ACCESS_COARSE_LOCATION
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.i(
                        "climax.4secure",
                        "[WifiSetupFragment1_5_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted"
                    )
                } else {
                    LogUtils.w(
                        "climax.4secure",
                        "[WifiSetupFragment1_5_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected"
                    )
                }
        }
    }

    companion object {
        /**
         * Returns a fresh fragment with type 0 and the edit flag off; callers apply setType and
         * setIsEdit afterwards.
         */
        fun newInstance() = WifiSetupFragment1_5_WifiSetup()
    }
}
