/*
 * Shows the four scene buttons of one wall switch device and the scene each button triggers. The
 * device id comes from newInstance and is looked up in DevicesCenter once, when the view is
 * created. Scene data is polled through ScenesCenter. Each successful update refills the four
 * blocks by turning the device's button values into scene numbers and then scene objects. A block
 * with a scene shows its name and icon and opens SceneDetailActivity on click. A block without one
 * shows a not-assigned label.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.scene.SceneDetailActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

class WssDetailFragment : PollingCommandFragment() {
    private var mDevice: Device? = null
    private lateinit var mSceneBlock1: View
    private lateinit var mSceneBlock2: View
    private lateinit var mSceneBlock3: View
    private lateinit var mSceneBlock4: View
    private var mDeviceID = ""

    companion object {
        private const val ARG_DEVICE_ID = "device_id"

        fun newInstance(deviceID: String): WssDetailFragment {
            val fragment = WssDetailFragment()
            // The id goes into the arguments as well, because onCreateView reads it from there
            // first.
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // If the arguments carry no id, this falls back to the field that newInstance set.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_wss_detail, container, false)

        mSceneBlock1 = v.findViewById<View>(R.id.sceneBlock1)
        mSceneBlock2 = v.findViewById<View>(R.id.sceneBlock2)
        mSceneBlock3 = v.findViewById<View>(R.id.sceneBlock3)
        mSceneBlock4 = v.findViewById<View>(R.id.sceneBlock4)
        mSceneBlock1!!.findViewById<ImageView>(R.id.icon_image_view)
            .setImageResource(R.drawable.w_s_s_btn_1)
        mSceneBlock2!!.findViewById<ImageView>(R.id.icon_image_view)
            .setImageResource(R.drawable.w_s_s_btn_2)
        mSceneBlock3!!.findViewById<ImageView>(R.id.icon_image_view)
            .setImageResource(R.drawable.w_s_s_btn_3)
        mSceneBlock4!!.findViewById<ImageView>(R.id.icon_image_view)
            .setImageResource(R.drawable.w_s_s_btn_4)

        // The listener must be assigned before requestDataUpdate below, which dereferences it with
        // !!.
        mScenesCenterListener = (object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Each update reads the button fields of the device object fetched above. The
                // device is not looked up again.
                if (mDevice != null) {
                    setupSceneBlock(mDevice!!.srespButton1, mSceneBlock1)
                    setupSceneBlock(mDevice!!.srespButton2, mSceneBlock2)
                    setupSceneBlock(mDevice!!.srespButton3, mSceneBlock3)
                    setupSceneBlock(mDevice!!.srespButton4, mSceneBlock4)
                }

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        })

        startPollingScenesCenterPeriodically(null)
        ScenesCenter.instace.requestDataUpdate(null, this, mScenesCenterListener!!, true)

        return v

    }

    /**
     * Does nothing if no device was found. The block is otherwise filled either with a
     * not-assigned label and a hidden icon, or with the mapped scene's name, icon and click
     * handler.
     */
    private fun setupSceneBlock(sceneNo: String, sceneBlock: View) {

        if (mDevice != null) {
            val sceneNameTextView: TextView = sceneBlock.findViewById(R.id.scene_name_text_view)
            val iconImageView: ImageView = sceneBlock.findViewById(R.id.icon1)

            val scene = mapSRespNoToSceneNo(mDevice!!, sceneNo)

            if (scene == null) {
                sceneNameTextView.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
                sceneNameTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.outOfOrderColorDeviceNameColor
                    )
                )
                iconImageView.setImageResource(R.drawable.scene_misc)
                iconImageView.visibility = View.INVISIBLE
            } else {
                sceneNameTextView.text = scene.mName
                iconImageView.setImageResource(UIHelper.getSceneIconResourceID(scene))

                sceneBlock.setOnClickListener(View.OnClickListener {
                    startNewActivity(false, SceneDetailActivity.newIntent(context, scene))
                })
            }
        }


    }

    /**
     * Null or empty button values give null. Any other value must parse as an integer, or parseInt
     * throws NumberFormatException.
     */
    private fun mapSRespNoToSceneNo(device: Device, sRespNo: String?): Scene? {

        if (sRespNo == null || sRespNo.isEmpty()) return null

        if (GlobalInfo.sXML_Version == 2) {
            // "scene_trigger": "176",
            var iScene = Integer.parseInt(sRespNo)
            // Under XML version 2 a button value of "176" becomes scene number "97".
            iScene -= 79
            val strMapNo = iScene.toString()

            return ScenesCenter.instace.getSceneBySceneNo(strMapNo)
        } else {
            // "scene_trigger": "4",
            // "scene_no": "9904",
            var iScene = Integer.parseInt(sRespNo)
            // Under other XML versions a button value of "4" becomes scene number "9904", matching
            // the sample above.
            iScene += 9900
            val strMapNo = iScene.toString()

            return ScenesCenter.instace.getSceneBySceneNo(strMapNo)
        }
    }
}
