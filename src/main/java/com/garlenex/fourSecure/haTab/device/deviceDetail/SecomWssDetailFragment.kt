/*
 * Shows a detail screen for one device with four fixed scene blocks, each with its own icon and
 * label, and shows which scene each block is mapped to. At creation the device is looked up by ID
 * and a listener is registered with ScenesCenter. Periodic polling is started, then one immediate
 * scene refresh is requested. Each successful refresh fills the four blocks from the device's four
 * SRESP button values. Tapping a block opens SceneSelectActivity, and the chosen scene number
 * coming back redraws only that block.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.app.Activity
import android.content.Intent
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
import com.garlenex.fourSecure.haTab.scene.SceneSelectActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.WssSelect

class SecomWssDetailFragment : PollingCommandFragment () {

    /**
     * Request code sent with startActivityForResult and checked again in onActivityResult to spot
     * the scene picker's reply.
     */
    val SELECT_SCENE_REQUEST = 1
    private var mDeviceID = ""
    private var mDevice :Device? = null

    private lateinit var mSceneBlock1: View
    private lateinit var mSceneBlock2: View
    private lateinit var mSceneBlock3: View
    private lateinit var mSceneBlock4: View

    companion object {
        fun newInstance(deviceID: String) : SecomWssDetailFragment {
            val fragment = SecomWssDetailFragment()
            fragment.mDeviceID = deviceID
            // The ID is also stored in the arguments bundle so it can be read back in onCreateView
            // even when the fragment was recreated without going through newInstance.
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {


        // Prefers the ID from arguments and falls back to the field only when the bundle or key is
        // missing.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        val v = inflater.inflate(R.layout.fragment_wss_detail, container, false)

        mSceneBlock1 = v.findViewById<View>(R.id.sceneBlock1)
        mSceneBlock2 = v.findViewById<View>(R.id.sceneBlock2)
        mSceneBlock3 = v.findViewById<View>(R.id.sceneBlock3)
        mSceneBlock4 = v.findViewById<View>(R.id.sceneBlock4)

        mSceneBlock1.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_leisure)
        mSceneBlock2.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_out)
        mSceneBlock3.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_home)
        mSceneBlock4.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_sleep)

        mSceneBlock1.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_leisure)
        mSceneBlock2.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_away)
        mSceneBlock3.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_home)
        mSceneBlock4.findViewById<TextView>(R.id.scene_type_text_view).text = UIHelper.getResString(R.string.v2_de_wss_sleep)


        // Only the success callback redraws the blocks. Failed updates leave the previous block
        // contents unchanged. If the device was not found, the blocks keep just their static icons
        // and labels.
        mScenesCenterListener = (object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                if (mDevice != null) {
                    setupSceneBlock(mDevice!!.srespButton1, mSceneBlock1, 1)
                    setupSceneBlock(mDevice!!.srespButton2, mSceneBlock2, 2)
                    setupSceneBlock(mDevice!!.srespButton3, mSceneBlock3, 3)
                    setupSceneBlock(mDevice!!.srespButton4, mSceneBlock4, 4)
                }
            }
            override fun onDataUpdatedSuccessfulForControl() {
            }
            override fun onDataUpdatedFailed() {
            }
        })

        // The listener must be assigned before the request below, because that call unwraps it
        // with !!.
        startPollingScenesCenterPeriodically(null)
        ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)

        return v
    }

    private fun setupSceneBlock(sceneNo: String, sceneBlock: View, index: Int) {

        if (mDevice != null) {

            val sceneName = sceneBlock.findViewById<TextView>(R.id.scene_name_text_view)
            val view = sceneBlock.findViewById<ImageView>(R.id.icon1)

            // The result is null when no scene matches the derived number. The blocks below then
            // show the not-assigned text.
            var scene = mapSRespNoToSceneNo(mDevice!!, sceneNo)

            if (scene == null) {

                sceneName.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
               // The placeholder scene carries the not-assigned text as its name, so the click
               // handler passes that text to the picker instead of null.
               scene = Scene("",resources
                        .getString(R.string.v2_de_wss_not_assigned), "9900", "", "", "")
            } else {
                sceneName.setTextColor(ContextCompat.getColor(context, R.color.generalTextColor))
                // A matched scene with an empty name is shown with the generic scene label.
                sceneName.text = if(scene.mName != "") scene.mName else UIHelper.getResString(R.string.v2_ha_scene_name)
            }

            // The listener captures the scene as it is now, so it is replaced each time this
            // method runs for the block.
            sceneBlock.setOnClickListener { val data = WssSelect(mDeviceID, index, scene?.mName)
                startActivityForResult(SceneSelectActivity.newIntent(context, data), SELECT_SCENE_REQUEST)}

        }

    }

    private fun mapSRespNoToSceneNo(device: Device, sRespNo: String): Scene? {

        // In version 2 the button value is ignored and every block resolves from
        // device.sceneTrigger, so all four show the same scene. For example, a trigger of 80 maps
        // to scene 1. A null trigger returns null.
        if(GlobalInfo.sXML_Version == 2) {
            // Scene trigger values are offset from scene numbers by 79
            val scene_trigger = device.sceneTrigger
            if (scene_trigger != null) {
                val iScene = scene_trigger.toInt()
                val mapNo = iScene - 79

                return ScenesCenter.getInstace().getSceneBySceneNo(mapNo.toString())
            }

        } else {

            // SRESP button numbers map to scene numbers starting at 9900
            val iScene = sRespNo.toInt()

            // For example, button value 2 becomes scene number 9902. A value that is not a number
            // makes toInt throw.
            val mapNo = iScene + 9900
            return ScenesCenter.getInstace().getSceneBySceneNo(mapNo.toString())

        }

        return null

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == SELECT_SCENE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {

            // A missing index defaults to 1. Values outside 1..4 match no branch, so nothing is
            // redrawn.
            val index = data.getIntExtra("index",1)
            // The returned scene number goes through the same mapping as the device's button
            // values in setupSceneBlock.
            val sceneNo = data.getStringExtra("sceneNO")

            when(index){
                1-> setupSceneBlock(sceneNo, mSceneBlock1, 1)

                2->setupSceneBlock(sceneNo, mSceneBlock2, 2)

                3-> setupSceneBlock(sceneNo, mSceneBlock3, 3)

                4-> setupSceneBlock(sceneNo, mSceneBlock4, 4)

            }

        }

    }

}
