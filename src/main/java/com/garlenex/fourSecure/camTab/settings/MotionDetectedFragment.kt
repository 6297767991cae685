/*
 * Lets the user set up two motion-detection regions for an IP camera over its camera view, then
 * saves them to the server. Region positions are kept in a 640x360 camera frame. After the camera
 * layout is first measured, onGlobalLayout works out screen-per-camera ratios. updateUI uses these
 * ratios to scale server values onto the region rects, and transformRegionData uses them to scale
 * the rects back before doPostIPCamSetting sends them. doGetIPCamDevice fills mRegionDataMap,
 * keyed by each region label's text, and saving only rewrites entries already in that map.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter

import org.json.JSONObject

class MotionDetectedFragment : PollingCommandFragment() {

    companion object {
        fun newInstance(): MotionDetectedFragment {
            return MotionDetectedFragment()
        }

        /**
         * Reference frame for region coordinates: every x, y, w and h sent to or read from the
         * server is in these units. The screen ratios are the camera layout's measured size
         * divided by these values.
         */
        private const val IPCAM_WIDTH = 640.0f
        private const val IPCAM_HEIGHT = 360.0f
    }

    /**
     * Camera whose settings are edited; it must be set before doGetIPCamDevice or
     * doPostIPCamSetting runs, since both dereference it with !!. loadVideoFragments hands it to
     * the video fragment.
     */
    internal var mIPCam: IPCamDevice? = null

    internal lateinit var mRegion1Switch: SwitchCompat
    internal lateinit var mRegion2Switch: SwitchCompat

    internal lateinit var mRegion1TextView: TextView
    internal lateinit var mRegion2TextView: TextView

    private lateinit var mRegion1Spinner: Spinner
    private lateinit var mRegion2Spinner: Spinner

    /**
     * Assigned only in initRegionRect after the first layout pass, so enableRegion1/2, updateUI
     * and transformRegionData must not read them before then.
     */
    private lateinit var mRegion1Rect: MotionDetectedRect
    private lateinit var mRegion2Rect: MotionDetectedRect

    internal lateinit var mCameraLayout: FrameLayout

    private lateinit var mSaveButton: Button

    /**
     * Screen pixels per camera unit on each axis; for example, a 1280x720 camera layout gives 2.0
     * and 2.0. Both stay 0.0 until the first layout pass, so scaling with them before then yields
     * zero positions and sizes.
     */
    private var mWidthRatio = 0.0f
    private var mHeightRatio = 0.0f

    /**
     * Server values per region, keyed by the region label text (the region string resource plus "
     * 1" or " 2"), so the labels must keep that exact text for lookups to hit. Empty until
     * doGetIPCamDevice succeeds.
     */
    private val mRegionDataMap = HashMap<String, RegionData>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireActivity().window.setBackgroundDrawable(null)
        setHasOptionsMenu(true)
        val v = inflater.inflate(R.layout.fragment_motion_detected, container, false)
        initRegionTextView(v)
        initRegionSwitch(v)
        initSensitivitySpinner(v)
        initCameraLayout(v)
        initSaveButton(v)
        mDevicesCenterListener = MotionDetectedFragmentOnCreateViewClosure(this)
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)

        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            400 -> {
                // The grant result does not change the outcome: the video loads either way.
                // Request codes other than 400 fall through to the empty branch.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Continue the action or workflow
                    // in your app.
                    loadVideoFragments()
                } else {
                    // Load the video anyway.
                    loadVideoFragments()
                }
                return
            }

            else -> {

            }
        }// Ignore all other requests.
    }

    private fun initCameraLayout(v: View) {
        mCameraLayout = v.findViewById(R.id.camera_layout)
        // The layout's width and height are zero until it is measured, so the ratio and rect setup
        // wait for the first global layout.
        mCameraLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes this run once; otherwise each later layout
                // pass would multiply the rect sizes by the ratios again.
                mCameraLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                mWidthRatio = mCameraLayout.width / IPCAM_WIDTH
                mHeightRatio = mCameraLayout.height / IPCAM_HEIGHT
                initRegionRect(v, mWidthRatio, mHeightRatio)
                // Stays hidden until loadVideoFragments makes it visible.
                mCameraLayout.visibility = View.INVISIBLE
                // The switch listeners cannot reach the rects before this point, so the current
                // switch states are applied here.
                enableRegion1(mRegion1Switch.isChecked())
                enableRegion2(mRegion2Switch.isChecked())
            }

        })
    }

    /**
     * Treats each rect's laid-out size as camera units and scales it to screen pixels; for
     * example, a 100x100 rect with ratios of 2.0 becomes 200x200. Each rect is also given the
     * camera layout's pixel size as its parent border.
     */
    private fun initRegionRect(v: View, widthRatio: Float, heightRatio: Float) {
        mRegion1Rect = v.findViewById(R.id.region1_rect)
        mRegion1Rect.setParentBorder(mCameraLayout.width, mCameraLayout.height)
        val region1Width = mRegion1Rect.width * widthRatio
        val region1Height = mRegion1Rect.height * heightRatio
        mRegion1Rect.setSize(region1Width, region1Height)
        var region1Text = StringBuilder(UIHelper.getResString(R.string.v2_cm_region)).append(" 1").toString()
        mRegion1Rect.setText(region1Text)
        mRegion2Rect = v.findViewById(R.id.region2_rect)
        mRegion2Rect.setParentBorder(mCameraLayout.width, mCameraLayout.height)
        val region2Width = mRegion2Rect.width * widthRatio
        val region2Height = mRegion2Rect.height * heightRatio
        mRegion2Rect.setSize(region2Width, region2Height)
        var region2Text = StringBuilder(UIHelper.getResString(R.string.v2_cm_region)).append(" 2").toString()
        mRegion2Rect.setText(region2Text)
    }

    private fun initRegionTextView(v: View) {
        var region1Text = StringBuilder(UIHelper.getResString(R.string.v2_cm_region)).append(" 1").toString()
        mRegion1TextView = v.findViewById(R.id.region1_text_view)
        mRegion1TextView.text = region1Text

        var region2Text = StringBuilder(UIHelper.getResString(R.string.v2_cm_region)).append(" 2").toString()
        mRegion2TextView = v.findViewById(R.id.region2_text_view)
        mRegion2TextView.text = region2Text
    }

    private fun initRegionSwitch(v: View) {
        mRegion1Switch = v.findViewById(R.id.region1_switch)
        mRegion1Switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                enableRegion1(isChecked)
            }
        })
        // setChecked fires the listener only when the state actually changes. The listener calls
        // enableRegion1/2, which need the spinners from initSensitivitySpinner and the rects from
        // the first layout pass, and both of those are set up later.
        mRegion1Switch.setChecked(false)

        mRegion2Switch = v.findViewById(R.id.region2_switch)
        mRegion2Switch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                enableRegion2(isChecked)
            }
        })
        mRegion2Switch.setChecked(false)
    }

    /**
     * Turning a region off only disables its spinner and hides its rect; the rect's position is
     * kept, and on save its enable flag is sent as 0, read from the switch.
     */
    private fun enableRegion1(enable: Boolean) {
        mRegion1Spinner.setEnabled(enable)
        mRegion1Rect.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    private fun enableRegion2(enable: Boolean) {
        mRegion2Spinner.setEnabled(enable)
        mRegion2Rect.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Items are the Ints 1..99, so item index = sensitivity - 1, and selectedItem casts back to
     * Int in transformRegionData. One adapter serves both spinners, and each spinner keeps its own
     * selection.
     */
    private fun initSensitivitySpinner(v: View) {
        var sensitivities = (1..99).toList()
        val adapter = ArrayAdapter(context, R.layout.spinner_motion_detected_sensitivity_text, sensitivities.toTypedArray())
        adapter.setDropDownViewResource(R.layout.spinner_text)
        mRegion1Spinner = v.findViewById(R.id.region1_sensitivity_spinner)
        mRegion1Spinner.adapter = adapter
        mRegion1Spinner.setEnabled(false)
        mRegion2Spinner = v.findViewById(R.id.region2_sensitivity_spinner)
        mRegion2Spinner.adapter = adapter
        mRegion2Spinner.setEnabled(false)
    }

    private fun initSaveButton(v: View) {
        mSaveButton = v.findViewById(R.id.save_button)
        mSaveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Rect positions must be converted back to camera units first, because the request
                // is built from mRegionDataMap.
                transformRegionData(mWidthRatio, mHeightRatio)
                doPostIPCamSetting()
            }

        })
    }

    /**
     * Reverses updateUI's scaling by dividing screen pixels by the ratio and truncating; for
     * example, x 641 at ratio 2.0 gives 320. Only entries already in the map change, so before a
     * successful load nothing is written and doPostIPCamSetting sends no region fields.
     */
    private fun transformRegionData(widthRatio: Float, heightRatio: Float) {
        var region1Data = mRegionDataMap[mRegion1TextView.text.toString()]
        if (region1Data != null) {
            region1Data.enable = if (mRegion1Switch.isChecked()) 1 else 0
            region1Data.x = (mRegion1Rect.x / widthRatio).toInt()
            region1Data.y = (mRegion1Rect.y / heightRatio).toInt()
            region1Data.w = (mRegion1Rect.width / widthRatio).toInt()
            region1Data.h = (mRegion1Rect.height / heightRatio).toInt()
            region1Data.sensitivity = mRegion1Spinner.selectedItem as Int
        }

        var region2Data = mRegionDataMap[mRegion2TextView.text.toString()]
        if (region2Data != null) {
            region2Data.enable = if (mRegion2Switch.isChecked()) 1 else 0
            region2Data.x = (mRegion2Rect.x / widthRatio).toInt()
            region2Data.y = (mRegion2Rect.y / heightRatio).toInt()
            region2Data.w = (mRegion2Rect.width / widthRatio).toInt()
            region2Data.h = (mRegion2Rect.height / heightRatio).toInt()
            region2Data.sensitivity = mRegion2Spinner.selectedItem as Int
        }
    }

    /**
     * Scales server values into screen pixels and truncates positions; for example, region x 320
     * at ratio 2.0 lands at 640. The first layout pass must already have run, since this reads the
     * rects and ratios. Any enable value other than 1 counts as off.
     */
    private fun updateUI(widthRatio: Float, heightRatio: Float) {
        var region1Data = mRegionDataMap[mRegion1TextView.text.toString()]
        if (region1Data != null) {
            when (region1Data.enable) {
                1 -> {
                    mRegion1Switch.setChecked(true)
                    enableRegion1(true)
                }
                else -> {
                    mRegion1Switch.setChecked(false)
                    enableRegion1(false)
                }
            }

            val x = (region1Data.x * widthRatio).toInt()
            val y = (region1Data.y * heightRatio).toInt()
            mRegion1Rect.setPosition(x, y)
            mRegion1Rect.setSize(region1Data.w * widthRatio, region1Data.h * heightRatio)
            // Sensitivity 90 selects index 89; values outside 1..99 have no matching item.
            var index = region1Data.sensitivity - 1
            mRegion1Spinner.setSelection(index)
        }

        var region2Data = mRegionDataMap[mRegion2TextView.text.toString()]
        if (region2Data != null) {
            when (region2Data.enable) {
                1 -> {
                    mRegion2Switch.setChecked(true)
                    enableRegion2(true)
                }
                else -> {
                    mRegion2Switch.setChecked(false)
                    enableRegion2(false)
                }
            }

            val x = (region2Data.x * widthRatio).toInt()
            val y = (region2Data.y * heightRatio).toInt()
            mRegion2Rect.setPosition(x, y)
            mRegion2Rect.setSize(region2Data.w * widthRatio, region2Data.h * heightRatio)
            var index = region2Data.sensitivity - 1
            mRegion2Spinner.setSelection(index)
        }
    }

    /**
     * Runs on the UI thread, and the isAdded check keeps it from touching the child fragment
     * manager once the fragment is detached. The child at cam1 is expected to be a
     * P2PCameraDeviceFragment.
     */
    internal fun loadVideoFragments() {
        UIHelper.runOnUIThread(Runnable {
            if (isAdded) {
                val ipCamFragment = childFragmentManager.findFragmentById(R.id.cam1) as P2PCameraDeviceFragment
                mCameraLayout.visibility = View.VISIBLE
                ipCamFragment.setDevice(mIPCam)
                ipCamFragment.setControlBarVisibility(false)
            }
        })
    }

    /**
     * Loads the camera's settings. On a good response only the first element of the data array is
     * read: region_0 fills the first label's entry and region_1 the second, and then the UI is
     * redrawn from them.
     */
    internal fun doGetIPCamDevice() {
        val command = HomePortalCommands.IPCAM_DEVICE

        val params = JSONObject()
        params.put("ipcam_mac", mIPCam!!.p2PMACID)

        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@MotionDetectedFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (result && responseJsonObject.has("data")) {
                    var data = responseJsonObject.getJSONArray("data").getJSONObject(0)
                    mRegionDataMap[mRegion1TextView.text.toString()] = getRegionData(0, data)
                    mRegionDataMap[mRegion2TextView.text.toString()] = getRegionData(1, data)
                    updateUI(mWidthRatio, mHeightRatio)
                }
            }

        }, MotionDetectedFragmentDoGetIPCamDeviceClosure2(this@MotionDetectedFragment, command, this@MotionDetectedFragment, true, command), true, null)
    }

    /**
     * Not cancelable: back presses and outside taps do nothing, so OK, which ends the activity, is
     * the only way out.
     */
    internal fun showGetIPCamDeviceErrorDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.v2_loading_setting_error))
        builder.setPositiveButton(getString(R.string.v2_ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog!!.dismiss()
                finishCurrentActivity()
            }

        })
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Builds the keys from the index; for example, keyNumber 1 gives region_1_x, and sensitivity
     * comes from region_1_threshold. Values are read as strings and parsed with toInt, so a
     * non-numeric value throws NumberFormatException.
     */
    private fun getRegionData(keyNumber: Int, data: JSONObject): RegionData {
        var keyRegionEnable = "region_" + keyNumber + "_enable"
        var keyRegionX = "region_" + keyNumber + "_x"
        var keyRegionY = "region_" + keyNumber + "_y"
        var keyRegionW = "region_" + keyNumber + "_w"
        var keyRegionH = "region_" + keyNumber + "_h"
        var keyRegionSensitivity = "region_" + keyNumber + "_threshold"

        // Defaults used when a field is absent: region 0 covers the whole 640x360 frame, and
        // region 1 is 100x100 starting at x 320. Both start disabled with sensitivity 90, and each
        // call makes a new object.
        var regionData =
                when (keyNumber) {
                    0 -> RegionData(0, 0, 0, 640, 360, 90)
                    1 -> RegionData(0, 320, 0, 100, 100, 90)
                    else -> RegionData(0, 0, 0, 640, 360, 90)
                }

        if (data.has(keyRegionEnable)) {
            regionData.enable = data.getString(keyRegionEnable).toInt()
        }

        if (data.has(keyRegionX)) {
            regionData.x = data.getString(keyRegionX).toInt()
        }

        if (data.has(keyRegionY)) {
            regionData.y = data.getString(keyRegionY).toInt()
        }

        if (data.has(keyRegionW)) {
            regionData.w = data.getString(keyRegionW).toInt()
        }

        if (data.has(keyRegionH)) {
            regionData.h = data.getString(keyRegionH).toInt()
        }

        if (data.has(keyRegionSensitivity)) {
            regionData.sensitivity = data.getString(keyRegionSensitivity).toInt()
        }

        return regionData
    }

    /**
     * Sends the stored map values, not the rects, so callers run transformRegionData first.
     */
    private fun doPostIPCamSetting() {
        val command = HomePortalCommands.IPCAM_SETTING

        val isEnableDetected = isEnableMotionDetected()
        val params = JSONObject()
        params.put("ipcam_mac", mIPCam!!.p2PMACID)
        // mdup and motion_enable both carry "1" when either switch is on, and "0" otherwise.
        params.put("mdup", isEnableDetected)
        params.put("motion_enable", isEnableDetected)

        var region1Data = mRegionDataMap[mRegion1TextView.text.toString()]
        if (region1Data != null) {
            params.put("region_0_enable", region1Data.enable.toString())
            params.put("region_0_x", region1Data.x.toString())
            params.put("region_0_y", region1Data.y.toString())
            params.put("region_0_w", region1Data.w.toString())
            params.put("region_0_h", region1Data.h.toString())
            params.put("region_0_threshold", region1Data.sensitivity.toString())
        }

        var region2Data = mRegionDataMap[mRegion2TextView.text.toString()]
        if (region2Data != null) {
            params.put("region_1_enable", region2Data.enable.toString())
            params.put("region_1_x", region2Data.x.toString())
            params.put("region_1_y", region2Data.y.toString())
            params.put("region_1_w", region2Data.w.toString())
            params.put("region_1_h", region2Data.h.toString())
            params.put("region_1_threshold", region2Data.sensitivity.toString())
        }

        // Nothing is done with a successful response.
        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@MotionDetectedFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            }

        }, MotionDetectedFragmentDoPostIPCamSettingClosure4(this@MotionDetectedFragment, command, this@MotionDetectedFragment, true, command), true, null)
    }

    /**
     * Retry resends the same map values from the last save click. Cancel reloads from the server,
     * which replaces the map entries and resets the UI to the stored settings.
     */
    internal fun showPostIPCamSettingErrorDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.v2_saving_error))
        builder.setPositiveButton(getString(R.string.v2_retry), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog!!.dismiss()
                doPostIPCamSetting()
            }

        })
        builder.setNegativeButton(getString(R.string.v2_cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog!!.dismiss()
                doGetIPCamDevice()
            }

        })
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }


    /**
     * Returned as text, like every other value in the request.
     */
    private fun isEnableMotionDetected(): String {
        if (mRegion1Switch.isChecked() || mRegion2Switch.isChecked()) {
            return 1.toString()
        }

        return 0.toString()
    }

    /**
     * Mutable so transformRegionData can update entries in place. x, y, w and h are in camera
     * units, enable is 1 for on, and sensitivity maps to the region_N_threshold field.
     */
    data class RegionData(
            var enable: Int,
            var x: Int,
            var y: Int,
            var w: Int,
            var h: Int,
            var sensitivity: Int)
}
