/*
 * Shows the first screen of a Wi-Fi setup wizard. It picks the layout, instruction texts and image
 * from the device type in mType and the edit flag in mIsEditIPCAm. Callers set both through
 * setType and setIsEdit before the view is built, and onSaveInstanceState with onCreateView carry
 * them across recreation. On view creation it asks for coarse and fine location permission if
 * either is missing. The next button then routes by permission and type to one of several
 * follow-up fragments, and the reset button swaps in a factory-reset fragment on the back stack.
 */
package com.garlenex.fourSecure.wifiSetup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class WifiSetupFragment1_WifiSetup : CommandFragment() {

    /**
     * Types 2 and 5 take the camera layout and routing; every other value takes the other layout.
     * setupDescription fills texts only for 0, 1, 3 and 4 in that layout, so other values keep the
     * layout's own texts.
     */
    var mType = 0 // 0 = panel , 1 = Z-1, 2 = Z-VDP, 5 = Z-VCP
    /**
     * Read by setupDescription only for types 3 and 4, and passed on only to
     * WifiSetupFragment1_5_WifiSetup on the non-camera path.
     */
    var mIsEditIPCAm = false

    /**
     * Call before the view is created. onCreateView reads mType once to choose the layout and
     * texts, while the click handlers read it again at click time.
     */
    fun setType(type: Int) {
        mType = type
    }

    fun setIsEdit(bEdit: Boolean) {
        mIsEditIPCAm = bEdit
    }

    /**
     * Without this, a fragment recreated by the system would come back with the defaults 0 and
     * false from newInstance, and could inflate the wrong layout.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mType", mType)
        outState.putBoolean("mIsEditIPCAm", mIsEditIPCAm)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Restoring must come before inflation because the layout choice depends on mType. The
        // current field value is the default when a key is absent.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt("mType", mType)
            mIsEditIPCAm = savedInstanceState.getBoolean("mIsEditIPCAm", mIsEditIPCAm)
        }

        val view: View
        if (mType == 2 || mType == 5) {
            view = inflater.inflate(R.layout.fragment_wifi_setup1, container, false)
        } else  // 0:panel, 1:Z-1
        {
            view = inflater.inflate(R.layout.fragment_wifi_setup1_secom_z1, container, false)
        }

        // Must follow inflation, because it looks up description views that exist only in the
        // chosen layout. The non-null casts throw if an id is missing.
        setupDescription(view)

        val mNextButton = view.findViewById<View>(R.id.next_button) as Button
        val mResetButton = view.findViewById<View>(R.id.reset_button) as Button

        // The nullable cast lets a layout without a steps indicator yield null, so indicator setup
        // is skipped instead of throwing.
        val mStepsDots = view.findViewById<View>(R.id.steps_indicator) as CircleIndicator?
        if (mStepsDots != null) {
            setStepDotsCount(mStepsDots)
        }

        // Permission is checked again on each click, since the user may have denied the request
        // made below. If both are granted, types 2 and 5 take the camera path and all others go to
        // WifiSetupFragment1_5_WifiSetup. If either is missing, the tagged leave-app description
        // fragment is shown instead.
        mNextButton.setOnClickListener {
            val permissionCheck1 = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
            val permissionCheck2 = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                if (mType == 2 || mType == 5)    // IPCAM
                {
                    // Only type 2 can reach the route selection screen, and only when the flavor
                    // enables QR setup. Type 5 goes to the auto scan screen even with QR setup on.
                    if (FlavorFactory.getFlavorInstance().isShowQRcodeSetup && mType != 5) {
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment2_SelectRouteToSetup.newInstance())
                    } else {
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment2_5_AutoScanIPCamAP.newInstance())
                    }
                } else  // not IPCAM
                {
                    // Only this branch forwards type and edit flag. The camera-path fragments are
                    // created bare.
                    val fragment = WifiSetupFragment1_5_WifiSetup.newInstance()
                    fragment.setType(mType)
                    fragment.setIsEdit(mIsEditIPCAm)
                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment)
                }
            } else {
                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment2_LeaveAppDescription.newInstance(), WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_2_LEAVE_APP_DESCRIPTION)
            }
        }

        // Uses a plain replace with fade and a back-stack entry, so back returns to this screen.
        // Only the type is forwarded, not the edit flag.
        mResetButton.setOnClickListener {
            val fragment = WifiSetupFragment1_FactoryReset.newInstance()
            fragment.setType(mType)

            val fm: FragmentManager = requireActivity().supportFragmentManager
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.fragment_container, fragment).addToBackStack(null).commit()
        }

        // Runs on every view creation, so recreating the fragment while permission is still
        // missing shows the dialog again.
        val permissionCheck1 = ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
        val permissionCheck2 = ContextCompat.checkSelfPermission(requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w("climax.4secure", "[WifiSetupFragment1_WifiSetup][onCreateView] permission.ACCESS_COARSE_LOCATION not granted ")
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.v2_mg_android_permission_request)
            builder.setMessage(R.string.v2_mg_android_permission_coarse_location)
            // Request code 200 must match the case in onRequestPermissionsResult. Because the
            // dialog cannot be cancelled, OK is its only exit, and OK starts the system request
            // for both permissions.
            builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION),
                        200)
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            // Kept in the dialog list inherited from CommandFragment.
            mDialogs.add(dialog)
            dialog.show()
        }

        return view
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>,
            grantResults: IntArray) {

        LogUtils.i("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] requescode = $requestCode")

        // Only grantResults[0] decides the logged outcome; with coarse requested first, that is
        // the coarse result. An empty array counts as rejected. Either way this only logs, and
        // navigation waits for the next button.
        when (requestCode) {
            200 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LogUtils.i("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION granted")

                } else {

                    LogUtils.w("climax.4secure", "[WifiSetupFragment1_WifiSetup][onRequestPermissionsResult] PERMISSION_REQUEST_ACCESS_COARSE_LOCATION rejected")

                }
                return
            }

        }// other 'case' lines to check for other
        // permissions this app might request
    }

    /**
     * The camera layout has five text views (A to E), and the other layout has four plus an image.
     * The findViewById casts run before the when, so a missing id throws even for a type the when
     * does not match.
     */
    private fun setupDescription(v: View) {
        // scroll help text for camera
        if (mType == 2 || mType == 5) {
            val mDescript1 = v.findViewById<View>(R.id.descriptionA) as TextView
            val mDescript2 = v.findViewById<View>(R.id.descriptionB) as TextView
            val mDescript3 = v.findViewById<View>(R.id.descriptionC) as TextView
            val mDescript4 = v.findViewById<View>(R.id.descriptionD) as TextView
            val mDescript5 = v.findViewById<View>(R.id.descriptionE) as TextView
            when (mType) {
                2 -> {      // Z-VDP
                    mDescript1.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                    mDescript2.text = getString(R.string.v2_wifi_wizard_start_info_power)
                    mDescript3.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_vdp)
                    mDescript4.text = getString(R.string.v2_wifi_wizard_next_step)
                    mDescript5.text = getString(R.string.v2_wifi_wizard_reset_note_vdp)
                }
                5 -> { //Z-VCP
                    mDescript1.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                    mDescript2.text = getString(R.string.v2_wifi_wizard_start_info_power)
                    mDescript3.text = getString(R.string.v2_wifi_wizard_start_info_sound_indication_vcp)
                    mDescript4.text = getString(R.string.v2_wifi_wizard_next_step)
                    mDescript5.text = getString(R.string.v2_wifi_wizard_reset_note_vcp)
                }
            }
        } else {
            val mDescript1 = v.findViewById<View>(R.id.descriptionA) as TextView
            val mDescript2 = v.findViewById<View>(R.id.descriptionB) as TextView
            val mDescript3 = v.findViewById<View>(R.id.descriptionC) as TextView
            val mDescript4 = v.findViewById<View>(R.id.descriptionD) as TextView
            val mDescriptImage = v.findViewById<View>(R.id.app_image_view) as ImageView

            when (mType) {
                0 -> {      // 4secure panel
                    mDescript1.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                    mDescript2.text = getString(R.string.v2_wifi_wizard_start_info_power)
                    mDescript3.text = getString(R.string.v2_wifi_wizard_start_info_button_panel)
                    mDescript4.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_panel)
                    mDescriptImage.setImageResource(R.drawable.factory_reset_h)
                }
                1 -> {      // 4secure Z-1
                    mDescript1.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                    mDescript2.text = getString(R.string.v2_wifi_wizard_start_info_power)
                    mDescript3.text = getString(R.string.v2_wifi_wizard_start_info_button_z)
                    mDescript4.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_panel)
                    mDescriptImage.setImageResource(R.drawable.factory_reset_z_1)
                }
                3 -> {      // 4camera
                    // In edit mode only two instruction lines are used, and the third and fourth
                    // are cleared to empty text.
                    if (mIsEditIPCAm) {
                        mDescript1.text = getString(R.string.v2_wifi_wizard_edit_info_button_ipcam)
                        mDescript2.text = getString(R.string.v2_wifi_wizard_edit_info_light_indication_ipcam)
                        mDescript3.text = ""
                        mDescript4.text = ""
                    } else {
                        mDescript1.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                        mDescript2.text = getString(R.string.v2_wifi_wizard_start_info_power)
                        mDescript3.text = getString(R.string.v2_wifi_wizard_start_info_button_ipcam)
                        mDescript4.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_ipcam)
                    }

                    // The image is set whatever the edit flag is.
                    mDescriptImage.setImageResource(R.drawable.factory_reset_ipcam_2)
                }
                4 -> {      //4secure SEM-601
                    if (mIsEditIPCAm) {
                        mDescript1.text = getString(R.string.v2_wifi_wizard_edit_info_button_ipcam)
                        mDescript2.text = getString(R.string.v2_wifi_wizard_edit_info_light_indication_ipcam)
                        mDescript3.text = ""
                        mDescript4.text = ""
                    } else {
                        mDescript1.text = getString(R.string.v2_wifi_wizard_start_info_mac)
                        mDescript2.text = getString(R.string.v2_wifi_wizard_start_info_power)
                        mDescript3.text = getString(R.string.v2_wifi_wizard_start_info_button_ipcam)
                        mDescript4.text = getString(R.string.v2_wifi_wizard_start_info_light_indication_ipcam)
                    }

                    // Type 4 differs from type 3 only in this image.
                    mDescriptImage.setImageResource(R.drawable.factory_reset_ipcam_1)
                }
            }
        }
    }

    /**
     * For _4Both the indicator has 5 dots when sXML_Version is 6, else 6 dots. For every other app
     * type both version branches give 0 dots. Current is always 0, marking the first step.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        if (AppType.current == AppType._4Both) {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 6
                stepdots.current = 0
            } else {
                stepdots.count = 5
                stepdots.current = 0
            }
        } else {
            if (GlobalInfo.sXML_Version != 6) {
                stepdots.count = 0
                stepdots.current = 0
            } else {
                stepdots.count = 0
                stepdots.current = 0
            }
        }
    }

    companion object {

        /**
         * Returns a fragment with type 0 and edit flag false. Callers adjust these through setType
         * and setIsEdit before showing it.
         */
        fun newInstance(): WifiSetupFragment1_WifiSetup {

            return WifiSetupFragment1_WifiSetup()
        }
    }
}
