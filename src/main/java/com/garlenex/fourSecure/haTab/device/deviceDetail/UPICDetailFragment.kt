/*
 * Shows a detail screen for one device with a row of five tabs and a nine-button pad, backed by
 * two REST commands. onCreateView looks up the device and requests its info. The response stores a
 * type string and custom names, then wires the five tabs and clicks the first one at once.
 * updateButtonsByType picks the pad icons and touch listeners from one type character.
 * doUPIC5Control sends a control number together with mCurrentSelectedSegment, and both requests
 * use listener pairs that show a timeout dialog on failure.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

import org.json.JSONException
import org.json.JSONObject

import java.util.concurrent.atomic.AtomicReference

/**
 * The fields below are filled in order: mDeviceID at creation, mDevice in onCreateView, then
 * mDeviceNo and mDeviceNames from the info response; sendRESTCommand and mDialogs come from the
 * inherited fragment classes.
 */
class UPICDetailFragment : PollingCommandFragment() {

    /**
     * Inflated in onCreateView, and every view lookup below goes through it, so the other methods
     * must not run before the view exists or the lateinit access throws.
     */
    private lateinit var mRoot: View
    /**
     * Starts empty and is overwritten by newInstance and by the "device_id" argument; an empty or
     * unknown ID gives a null mDevice, and then no request is sent.
     */
    internal var mDeviceID: String = ""
    /**
     * Stays empty until the info response arrives; it is split into characters for the tab
     * listeners, and fewer than five characters means the tabs are never set up.
     */
    private var mDeviceNo: String = ""
    internal var mDevice: Device? = null
    /**
     * Custom names from the "customizeName" array, rebuilt from scratch on every info response.
     */
    internal var mDeviceNames:ArrayList<String> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_upic_detail, container, false)
        // The argument wins over the field, so a fragment recreated by the system, whose arguments
        // are restored, still finds its device; without an argument the value set by newInstance
        // is kept.
        mDeviceID = arguments?.getString("device_id") ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // Fired before the view is returned; the tabs are filled later, only once the response
        // comes back.
        doGetUPIC5Info()
        return mRoot
    }

    /**
     * Sent as "deviceIndex" with every control command; whatever value it holds at send time is
     * used, 0 by default.
     */
    internal var mCurrentSelectedSegment: Int = 0

    /**
     * Picks icons and touch listeners for the nine pad buttons from one type character: 'A' and
     * 'B' share a set, 'C' has its own, and 'D' and 'E' each switch sets on the flavor's
     * isSecomUPIC flag. Any other character leaves the buttons as they were. Each listener is
     * given its button, the button's zero-based index and this fragment.
     */
    internal fun updateButtonsByType(type:Char) {
        var btn1 = mRoot.findViewById<ImageView>(R.id.btn1)
        var btn2 = mRoot.findViewById<ImageView>(R.id.btn2)
        var btn3 = mRoot.findViewById<ImageView>(R.id.btn3)
        var btn4 = mRoot.findViewById<ImageView>(R.id.btn4)
        var btn5 = mRoot.findViewById<ImageView>(R.id.btn5)
        var btn6 = mRoot.findViewById<ImageView>(R.id.btn6)
        var btn7 = mRoot.findViewById<ImageView>(R.id.btn7)
        var btn8 = mRoot.findViewById<ImageView>(R.id.btn8)
        var btn9 = mRoot.findViewById<ImageView>(R.id.btn9)
        var btnAll = listOf(btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9)
        var text1 = mRoot.findViewById<TextView>(R.id.text1)
        var text2 = mRoot.findViewById<TextView>(R.id.text2)
        var text3 = mRoot.findViewById<TextView>(R.id.text3)
        var text4 = mRoot.findViewById<TextView>(R.id.text4)
        var text5 = mRoot.findViewById<TextView>(R.id.text5)
        var text6 = mRoot.findViewById<TextView>(R.id.text6)
        var text7 = mRoot.findViewById<TextView>(R.id.text7)
        var text8 = mRoot.findViewById<TextView>(R.id.text8)
        var textAll = listOf(text1,text2,text3,text4,text5,text6,text7,text8)
        // 'A' and 'B' get the same icons and the same listener class, so slots of these two types
        // share one pad layout.
        if(type == 'A' || type == 'B'){
            //tv settop
            btn1.setImageResource(R.drawable.upicbtn_power)
            btn3.setImageResource(R.drawable.upicbtn_quit)
            btn4.setImageResource(R.drawable.upicbtn_ch_decrease)
            btn5.setImageResource(R.drawable.upicbtn_function)
            btn6.setImageResource(R.drawable.upicbtn_ch_increase)
            btn7.setImageResource(R.drawable.upicbtn_vol_decrease)
            btn8.setImageResource(R.drawable.upicbtn_mute)
            btn9.setImageResource(R.drawable.upicbtn_vol_increase)
            btnAll.forEachIndexed { index, imageView ->
                imageView.setOnTouchListener(UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda1(imageView, index, this, btn1, btn3, btn4, btn5, btn6, btn7, btn8))
            }
        }
        else if(type == 'C') {
            //Audio
            btn1.setImageResource(R.drawable.upicbtn_power)
            btn3.setImageResource(R.drawable.upicbtn_play)
            btn4.setImageResource(R.drawable.upicbtn_prev)
            btn5.setImageResource(R.drawable.upicbtn_pause)
            btn6.setImageResource(R.drawable.upicbtn_next)
            btn7.setImageResource(R.drawable.upicbtn_vol_decrease)
            btn8.setImageResource(R.drawable.upicbtn_stop)
            btn9.setImageResource(R.drawable.upicbtn_vol_increase)
            btnAll.forEachIndexed { index, imageView ->
                imageView.setOnTouchListener(UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda2(imageView, index, this, btn1, btn3, btn4, btn5, btn6, btn7, btn8))
            }
        }
        else if(type == 'D') {
            // The flavor decides between two icon sets for the same 'D' code, and each set has its
            // own listener class.
            if(FlavorFactory.getFlavorInstance().isSecomUPIC){
                btn1.setImageResource(R.drawable.upicbtn_power)
                btn3.setImageResource(R.drawable.upicbtn_power_off)
                btn4.setImageResource(R.drawable.upicbtn_temp_decrease)
                btn5.setImageResource(R.drawable.upicbtn_wind)
                btn6.setImageResource(R.drawable.upicbtn_temp_increase)
                btn7.setImageResource(R.drawable.upicbtn_sleep)
                btn8.setImageResource(R.drawable.upicbtn_timer)
                btn9.setImageResource(R.drawable.upicbtn_wind_direction)
                btnAll.forEachIndexed { index, imageView ->
                    imageView.setOnTouchListener(UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda3(imageView, index, this, btn1, btn3, btn4, btn5, btn6, btn7, btn8))
                }
            }
            else {
                //aircon
                btn1.setImageResource(R.drawable.upicbtn_poweroff)
                btn3.setImageResource(R.drawable.upicbtn_function)
                btn4.setImageResource(R.drawable.upicbtn_cold_1)
                btn5.setImageResource(R.drawable.upicbtn_cold_2)
                btn6.setImageResource(R.drawable.upicbtn_cold_3)
                btn7.setImageResource(R.drawable.upicbtn_heat_1)
                btn8.setImageResource(R.drawable.upicbtn_heat_2)
                btn9.setImageResource(R.drawable.upicbtn_heat_3)
                btnAll.forEachIndexed { index, imageView ->
                    imageView.setOnTouchListener(UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda4(imageView, index, this, btn1, btn3, btn4, btn5, btn6, btn7, btn8))
                }
            }
        }
        else if(type == 'E') {
            // Same flavor split as for 'D', again with a separate listener class per set.
            if(FlavorFactory.getFlavorInstance().isSecomUPIC){
                btn1.setImageResource(R.drawable.upicbtn_power)
                btn3.setImageResource(R.drawable.upicbtn_e_c_o)
                btn4.setImageResource(R.drawable.upicbtn_wind_decrease)
                btn5.setImageResource(R.drawable.upicbtn_wind_mode)
                btn6.setImageResource(R.drawable.upicbtn_wind_increase)
                btn7.setImageResource(R.drawable.upicbtn_timer_decrease)
                btn8.setImageResource(R.drawable.upicbtn_wind_direction)
                btn9.setImageResource(R.drawable.upicbtn_timer_increase)
                btnAll.forEachIndexed { index, imageView ->
                    imageView.setOnTouchListener(UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda5(imageView, index, this, btn1, btn3, btn4, btn5, btn6, btn7, btn8))
                }
            }
            else {
                //fan
                btn1.setImageResource(R.drawable.upicbtn_power)
                btn3.setImageResource(R.drawable.upicbtn_sleep)
                btn4.setImageResource(R.drawable.upicbtn_temp_decrease)
                btn5.setImageResource(R.drawable.upicbtn_function)
                btn6.setImageResource(R.drawable.upicbtn_temp_increase)
                btn7.setImageResource(R.drawable.upicbtn_wind_direction)
                btn8.setImageResource(R.drawable.upicbtn_wind)
                btn9.setImageResource(R.drawable.upicbtn_timer)
                btnAll.forEachIndexed { index, imageView ->
                    imageView.setOnTouchListener(UPICDetailFragmentUpdateButtonsByTypeInlinedForEachIndexedLambda6(imageView, index, this, btn1, btn3, btn4, btn5, btn6, btn7, btn8))
                }
            }
        }
    }

    private fun updateApplianceTypeSegments() {
        var tab1 = mRoot.findViewById<ImageView>(R.id.tab1)
        var tab2 = mRoot.findViewById<ImageView>(R.id.tab2)
        var tab3 = mRoot.findViewById<ImageView>(R.id.tab3)
        var tab4 = mRoot.findViewById<ImageView>(R.id.tab4)
        var tab5 = mRoot.findViewById<ImageView>(R.id.tab5)
        // Wrapped in an AtomicReference so the single list object can be handed to each of the
        // five click listeners.
        val tabs = AtomicReference<List<ImageView>?>(listOf(tab1,tab2,tab3,tab4,tab5))
        var appliance_image = mRoot.findViewById<ImageView>(R.id.appliance_image)
        var appliance_type = mRoot.findViewById<TextView>(R.id.appliance_type)
        var appliance_name = mRoot.findViewById<TextView>(R.id.name)
        // Example: a mDeviceNo of "ACDEB" yields ['A','C','D','E','B'], and this list is passed to
        // each tab's listener along with the tab's index.
        var list = mDeviceNo.toList()
        tabs.get()!!.forEachIndexed { index, imageView ->
            imageView.setOnClickListener(UPICDetailFragmentUpdateApplianceTypeSegmentsInlinedForEachIndexedLambda1(imageView, index, this, tabs, list, appliance_image, appliance_type, appliance_name))
        }
        // performClick runs the first tab's click listener at once, so the screen shows the first
        // slot without waiting for a tap; it must come after the listeners are set, or the click
        // does nothing.
        tab1.performClick()

    }

    /**
     * Highlighted tab icon for a type code; 'E' and any unknown code, for example 'Z', fall
     * through to the fan icon, and the three mappers below use the same fallback.
     */
    internal fun clickedTabImageResource(tabType:Char) : Int {
        return when(tabType) {
            'A' -> {R.drawable.upic_tab_tv_on}
            'B' -> {R.drawable.upic_tab_setupbox_on}
            'C' -> {R.drawable.upic_tab_audio_on}
            'D' -> {R.drawable.upic_tab_ac_on}
            else -> {R.drawable.upic_tab_fan_on}
        }
    }

    /**
     * Unselected tab icon, with the same codes and fallback as clickedTabImageResource.
     */
    internal fun tabImageResource(tabType:Char) : Int {
        return when(tabType) {
            'A' -> {R.drawable.upic_tab_tv}
            'B' -> {R.drawable.upic_tab_setupbox}
            'C' -> {R.drawable.upic_tab_audio}
            'D' -> {R.drawable.upic_tab_ac}
            else -> {R.drawable.upic_tab_fan}
        }
    }

    /**
     * Large appliance picture for a type code.
     */
    internal fun applianceImageResource(tabType:Char) : Int {
        return when(tabType) {
            'A' -> {R.drawable.upic_tv}
            'B' -> {R.drawable.upic_setupbox}
            'C' -> {R.drawable.upic_audio}
            'D' -> {R.drawable.upic_ac}
            else -> {R.drawable.upic_fan}
        }
    }

    /**
     * Label text for a type code; getString needs the fragment attached to a context, so this must
     * only be called while it is attached.
     */
    internal fun typeString(tabType:Char) : String {
        return when(tabType) {
            'A' -> {getString(R.string.v2_de_upic_tv)}
            'B' -> {getString(R.string.v2_de_upic_box)}
            'C' -> {getString(R.string.v2_de_upic_audio)}
            'D' -> {getString(R.string.v2_de_upic_ac)}
            else -> {getString(R.string.v2_de_upic_fan)}
        }
    }

    /**
     * Does nothing when mDevice is null. A JSONException while building the body is only logged,
     * and the request still goes out with whatever keys were set.
     */
    private fun doGetUPIC5Info() {
        mDevice?.run {
            val param = JSONObject()
            try {
                param.put("area", area)
                param.put("zone", zone)
                param.put("device_sid", sid)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Both listeners are built with true for mShowProgressDialog; the response listener
            // parses the result and the error listener handles timeouts.
            sendRESTCommand(
                    HomePortalCommands.DEVICE_UPIC5_ITEM,
                    GlobalInfo.sToken,
                    param,
                    UPIC5ResponseListener(this@UPICDetailFragment, true),
                    UPIC5ErrorListener(this@UPICDetailFragment, true, HomePortalCommands.DEVICE_UPIC5_ITEM),
                    true,
                    null
            )
        }
    }

    /**
     * Sends one control number for the current slot; like the info request, it is skipped when
     * mDevice is null and still sent if building the body fails part way.
     */
    internal fun doUPIC5Control(controlNo:Int) {
        mDevice?.run {
            val param = JSONObject()
            try {
                param.put("area", area)
                param.put("zone", zone)
                param.put("device_sid", sid)
                // Ties the command to a slot: with mCurrentSelectedSegment at 2, the body carries
                // deviceIndex 2 together with the given controlNo.
                param.put("deviceIndex", mCurrentSelectedSegment)
                param.put("controlNo", controlNo)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            sendRESTCommand(
                    HomePortalCommands.DEVICE_UPIC5_CONTROL,
                    GlobalInfo.sToken,
                    param,
                    UPIC5ControlResponseListener(this@UPICDetailFragment, true),
                    UPIC5ControlErrorListener(this@UPICDetailFragment, true, HomePortalCommands.DEVICE_UPIC5_CONTROL),
                    true,
                    null
            )
        }
    }

    /**
     * Parses the info response into the fragment's fields and, if the type string is long enough,
     * builds the tab row.
     */
    private class UPIC5ResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

            // When the check fails, nothing is parsed and the fragment keeps its old values.
            if (!CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                return
            }

            val jobRoot = responseJsonObject.optJSONObject("data") ?: return
            // Smart cast for the rest of the method; the listener is only created with a
            // UPICDetailFragment.
            referencedFragment as UPICDetailFragment
            try {
                // "equipment_templates" is preferred, and "deviceNo" is read only when it is
                // absent; with neither key, the previous mDeviceNo is kept.
                if(jobRoot.has("equipment_templates")) {
                    referencedFragment.mDeviceNo = jobRoot.getString("equipment_templates") ?: ""
                }
                else if(jobRoot.has("deviceNo")) {
                    referencedFragment.mDeviceNo = jobRoot.getString("deviceNo") ?: ""
                }
                val customizeName = jobRoot.optJSONArray("customizeName") ?: null
                // Cleared before filling so that a repeated response does not append duplicate
                // names.
                referencedFragment.mDeviceNames.clear()
                customizeName?.let {
                    for (i in 0 until customizeName.length()) {
                        // A non-string element throws ClassCastException, which is caught below;
                        // names added before it stay in the list, and the tabs are not built.
                        referencedFragment.mDeviceNames.add(customizeName.get(i) as String)
                    }
                }
                referencedFragment.mDevice?.let{
                    // Five characters are needed because there are five tabs; "ACD" stops here and
                    // leaves the tabs unset, while "ACDEB" goes on.
                    if(referencedFragment.mDeviceNo.length < 5 ){
                        return@let
                    }
                    referencedFragment.updateApplianceTypeSegments()
                }
            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
            }
        }
    }

    /**
     * Reacts only to a timeout; any other error gets no handling in this override.
     */
    internal class UPIC5ErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            volleyError.run {
                // The match needs toString to be exactly the class name, which Throwable.toString
                // gives only when the error has no message.
                if (volleyError.toString() == "com.android.volley.TimeoutError") {
                    val alertDialogBuilder = AlertDialog.Builder(referencedFragment.context)
                    alertDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                    alertDialogBuilder.setPositiveButton(R.string.v2_ok, UPICDetailFragmentUPIC5ErrorListenerOnErrorExecuteClosure)
                    alertDialogBuilder.setOnCancelListener(UPICDetailFragmentUPIC5ErrorListenerOnErrorExecuteClosure2)
                    val alertDialog = alertDialogBuilder.create()
                    // Pressing back or tapping outside cancels the dialog and runs the cancel
                    // listener instead of the button closure.
                    alertDialog.setCancelable(true)
                    alertDialog.setCanceledOnTouchOutside(true)
                    // The dialog is kept in the fragment's mDialogs list as well as being shown.
                    referencedFragment.mDialogs.add(alertDialog)
                    alertDialog.show()
                }
            }
        }
    }

    /**
     * Only the response check runs; the control result changes no state in the fragment.
     */
    private class UPIC5ControlResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    /**
     * Same timeout-only dialog as UPIC5ErrorListener, with its own button and cancel closures.
     */
    internal class UPIC5ControlErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            volleyError.run {
                if (volleyError.toString() == "com.android.volley.TimeoutError") {
                    val alertDialogBuilder = AlertDialog.Builder(referencedFragment.context)
                    alertDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                    alertDialogBuilder.setPositiveButton(R.string.v2_ok, UPICDetailFragmentUPIC5ControlErrorListenerOnErrorExecuteClosure)
                    alertDialogBuilder.setOnCancelListener(UPICDetailFragmentUPIC5ControlErrorListenerOnErrorExecuteClosure2)
                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.setCancelable(true)
                    alertDialog.setCanceledOnTouchOutside(true)
                    referencedFragment.mDialogs.add(alertDialog)
                    alertDialog.show()
                }
            }
        }
    }

    companion object {

        /**
         * Sets both the field and the "device_id" argument; onCreateView reads the argument first,
         * so the field alone matters only if the arguments are missing.
         */
        fun newInstance(deviceID: String): UPICDetailFragment {
            val upic5fragment = UPICDetailFragment()
            upic5fragment.mDeviceID = deviceID
            upic5fragment.arguments = Bundle().apply { putString("device_id", deviceID) }
            return upic5fragment
        }

    }

}
