/*
 * Shows a detail screen for a CO2 or air-quality sensor, found by its ID in DevicesCenter and
 * redrawn whenever device data refreshes. onCreateView resolves the device and builds a listener
 * that re-fetches it and calls updateViews. It then requests a data update with that listener and
 * inflates the layout. The same listener is registered with WebsocketReceiver for "DEVICE_STATUS"
 * in onResume and removed in onPause, so pushed updates redraw the screen only while it is
 * resumed.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class AQSDetailFragment : PollingCommandFragment() {

    private var mAQSImageView: ImageView? = null
    private var mCO2ImageView: ImageView? = null

    private var mDevice: Device? = null
    private var mDeviceID: String? = null

    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The argument bundle takes priority, and the field set by newInstance is used only when
        // the bundle has no "device_id".
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        // This one inherited listener object is passed to both DevicesCenter and
        // WebsocketReceiver, so both sources run the same refresh path.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                //Get the updated device object.
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

                updateViews()
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }

        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)

        val v = inflater.inflate(R.layout.fragment_aqs_detail, container, false)

        val co2 = v.findViewById(R.id.co2_text_view) as TextView
        val pm25_tw = v.findViewById(R.id.pm25_text_view) as TextView
        mCO2ImageView = v.findViewById(R.id.co2_level_img) as ImageView

        // A CO2-only detector hides both the PM2.5 text and the AQS image, and this local view is
        // used only inside this branch.
        if (mDevice?.type == "device_type.co2_detector") { //We only for CO2 sensor,don't show AQS sensor level.
            val mAQSImageView = v.findViewById(R.id.aqs_img) as ImageView

            pm25_tw.visibility = View.GONE
            mAQSImageView.visibility = View.GONE
        }

        // For any other type neither branch runs, and the layout's default visibility is kept.
        if (mDevice?.type == "device_type.aqs") {
            pm25_tw.visibility = View.VISIBLE
        }

        co2.text = UIHelper.co2Text()

        rootView = v

        // Draws the currently known levels at once instead of waiting for the first update
        // callback.
        updateViews()

        return v
    }

    override fun onResume() {
        super.onResume()

        // The key is this class's name, the same string for every instance, and onPause removes by
        // that same key.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()

        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    private fun updateViews() {
        if (mDevice != null) { //We initialize the Fragment, but the data is not sync, so the device object may be null.
            val co2level = mDevice!!.getCO2Level()
            val aqslevel = mDevice!!.aqsLevel

            if (co2level != null) {
                // For example, "2" selects the orange indicator, while any value other than "1" to
                // "3" leaves the previous image in place.
                when (co2level) {
                    "1" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_green_l)
                    "2" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_orange_l)
                    "3" -> mCO2ImageView!!.setImageResource(R.drawable.indicator_co_2_red_l)
                }
            }

            // Only AQS devices get the flavor hook, which receives the whole root view and the raw
            // aqsLevel.
            if (mDevice!!.type == "device_type.aqs") {
                //Flavor-specific post-update flow
                FlavorFactory.getFlavorInstance().onPost_AQSDetailFragment_updateViews(rootView, aqslevel, context)
            }
        }

    }

    companion object {

        /**
         * The ID is also put into arguments, which the framework keeps when it recreates the
         * fragment, so onCreateView can read it again then.
         */
        fun newInstance(deviceID: String): AQSDetailFragment {
            val fragment = AQSDetailFragment()
            fragment.mDeviceID = deviceID
            fragment.arguments = Bundle().apply { putString("device_id", deviceID) }

            return fragment
        }
    }
}
