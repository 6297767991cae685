/*
 * Shows the access points that a device reports from its Wi-Fi site survey in a list, optionally
 * followed by an extra "Other" row, and hands the chosen WifiAP to a password-entry step.
 * onCreateView builds a Volley client and adds a hidden waiting fragment. It also wires the Next
 * and Refresh buttons. Refresh shows the waiting fragment and sends the survey command; both
 * listeners hide it again, and a response with result 1 rebuilds mWifiList and redraws the
 * adapter. mSelectedAP is shared by the Next button, the row listeners and the Other dialog, and
 * setWifiResultToNextFragment does nothing while it is null. onPause cancels every request
 * carrying this fragment's tag.
 */
package com.garlenex.fourSecure.wifiSetup

import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment4_ScannedListShown : CommandFragment() {
    /**
     * Auth spinner positions: 0 maps to "OPEN", 1 to "WEP", 2 to "WPAPSK" and 3 to "WPA2PSK" in
     * the dialog listener.
     */
    private var AUTH_MODE_NONE: Int = 0
    private val AUTH_MODE_WEP: Int = 1
    private val AUTH_MODE_WPAPSK: Int = 2
    private val AUTH_MODE_WPA2PSK: Int = 3
    /**
     * Encryption spinner positions: 0 maps to "NONE", 1 to "AES" and 2 to "TKIP".
     */
    private var ENCRYPT_TYPE_NONE: Int = 0
    private val ENCRYPT_TYPE_AES: Int = 1
    private val ENCRYPT_TYPE_TKIP: Int = 2

    /**
     * Assigned only in setsWifiList, so that method must run before the adapter counts rows or
     * Refresh loops over the list; otherwise the lateinit access throws.
     */
    internal lateinit var mWifiList:  ArrayList<WifiAP>
    private lateinit var mVolleyClient: VolleyClient
    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan
    internal lateinit var mNextButton:Button
    internal lateinit var mAdapter: WifiListAdapter ;
    /**
     * Read by Next, the Other dialog and setWifiResultToNextFragment; a null value keeps Next
     * disabled and makes setWifiResultToNextFragment return early.
     */
    var mSelectedAP: WifiAP? = null
    /**
     * Always replaces the list with a new one, so a null array leaves an empty list. Each element
     * yields one WifiAP only if "ssid" was read. A JSONException stops reading that element's
     * later fields, which stay null. For example, {"ssid":"A","auth_mode":"WPA2PSK"} gives
     * WifiAP("A","WPA2PSK",null,null), while an element missing "ssid" is dropped.
     */
    fun setsWifiList(sWifiList:JSONArray?){
        mWifiList = ArrayList<WifiAP>()
        if(sWifiList!=null){
            // For an empty array the range 0..-1 is empty and no rows are added.
            for(i in 0..sWifiList.length()-1){
                var strSSID:String?=null
                var strAuthMode:String?=null
                var strEncryptype:String?=null
                var strSignelLevel:String?=null
                try {
                    strSSID = sWifiList.getJSONObject(i).getString("ssid")
                    strAuthMode = sWifiList.getJSONObject(i).getString("auth_mode")
                    strEncryptype = sWifiList.getJSONObject(i).getString("encryp_type")
                    strSignelLevel = sWifiList.getJSONObject(i).getString("signal_level")
                }catch (e: JSONException){
                    Helper.logExecptionStackTrace(e)
                }
                if(strSSID!=null){
                    mWifiList.add(WifiAP(strSSID,strAuthMode,strEncryptype,strSignelLevel))

                }
            }
        }

    }

    /**
     * Cancels by mTagString, the same tag addToRequestQueue puts on every request, so a pending
     * survey is dropped when the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        mVolleyClient.cancelAllRequests(mTagString)
    }

    companion object {
        fun newInstance(): WifiSetupFragment4_ScannedListShown {
            return WifiSetupFragment4_ScannedListShown()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Each request from this client gets a 15000 ms timeout, one retry and a backoff
        // multiplier of 1. It also skips the cache and is tagged with mTagString so onPause can
        // cancel it.
        mVolleyClient = object : VolleyClient(context) {
            override fun <T> addToRequestQueue(req: Request<T>) {
                req.retryPolicy = DefaultRetryPolicy(15000, 1, 1f)
                req.setShouldCache(false)
                req.tag = mTagString
                requestQueue.add(req)
            }

        }
        // Added hidden to the same container; showWaitingCursorFragment and
        // hideWaitingCursorFragment swap its visibility with this fragment's while a scan runs.
        mWaitingCursorFragment = WifiSetupFragment3_VDPScan()
        mWaitingCursorFragment.setDescription(getString(R.string.v2_wifi_wizard_mobile_retrive_wifi_loading_message))
        mWaitingCursorFragment.setDoOperation(false)
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, mWaitingCursorFragment)
            .hide(mWaitingCursorFragment)
            .commit()

        val v = inflater.inflate(R.layout.fragment_wifi_setup4, container, false)
        mNextButton = v.findViewById(R.id.next_button) as Button
        val mRefreshButton = v.findViewById(R.id.refresh_button) as Button
        val descriptionA = v.findViewById(R.id.descriptionA) as TextView
        val mStepsDots = v.findViewById(R.id.steps_indicator) as CircleIndicator
        // For _4Secure and _4Both entered from CAMTAB, the same replacement text is set; every
        // other case keeps the layout's text.
        if (AppType.current == AppType._4Secure) {
            if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.CAMTAB) {
                descriptionA.setText(getString(R.string.v2_wifi_wizard_select_ssid_match))
            }
        }
        if(AppType.current == AppType._4Both){
            if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.CAMTAB) {
                descriptionA.setText(getString(R.string.v2_wifi_wizard_select_ssid_match))
            }
        }
        val mRecyclerView = v.findViewById(R.id.list) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mAdapter = WifiListAdapter(this)
        mRecyclerView.adapter = mAdapter

        // Enabled at creation only if a selection already exists, as when this view is recreated
        // after one was made.
        mNextButton.isEnabled = mSelectedAP != null
        mNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
               setWifiResultToNextFragment(false)
            }
        })


        // Clears the selection on both the field and every row flag before showing the waiting
        // screen, so no stale tick or enabled Next survives a rescan.
        mRefreshButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // clear the current selection before rescanning
                mSelectedAP = null
                mNextButton.isEnabled = false
                for (ap in mWifiList) {
                    ap.isSelected = false
                }
                showWaitingCursorFragment();
                doGetWifiScannedResult()
            }
        })

        setStepDotsCount(mStepsDots)
        return v
    }
    /**
     * Sends WLSITESURVEYLIST with an empty JSON body through the tagged client. The error listener
     * only hides the waiting fragment. The response listener also replaces the list, but only when
     * "result" is 1 and "aps" can be read.
     */
    private fun doGetWifiScannedResult() {
        var json = JSONObject()

        val request = Command.makeCommandRequest(
            VDPCommands.VDP_COMMAND_PREFIX,
            VDPCommands.ACTION_WLSITESURVEYLIST,
            null,
            json,
            object : VolleyResponseListener(this, false){
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    LogUtils.d("climax.4secure", "Command response: "+responseJsonObject)

                    // The listener was built with this fragment, so the cast recovers it to reach
                    // its private helpers.
                    val referencedFragment = referencedFragment as WifiSetupFragment4_ScannedListShown
                    referencedFragment.hideWaitingCursorFragment()
                    var arr:JSONArray? = null
                    try {
                        if(responseJsonObject.getInt("result") == 1){
                            try {
                                arr = responseJsonObject.getJSONArray("aps");
                            }catch (e: JSONException){
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }catch (e: JSONException){
                        Helper.logExecptionStackTrace(e)
                    }
                    // With any other result or a parse failure, arr stays null and the previous
                    // list stays on screen, now with no selection.
                    if(arr != null){
                        referencedFragment.setsWifiList(arr)
                        referencedFragment.mAdapter.notifyDataSetChanged()
                    }
                }
            }, object: VolleyErrorListener(this@WifiSetupFragment4_ScannedListShown, false, VDPCommands.ACTION_WLSITESURVEYLIST){
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val referencedFragment = referencedFragment as WifiSetupFragment4_ScannedListShown
                    referencedFragment.hideWaitingCursorFragment()
                }
            }
        )
        mVolleyClient.addToRequestQueue(request)
    }
    /**
     * Holds the four views of one wifi_list_row so onBindViewHolder does not look them up again on
     * each bind.
     */
    inner class WifiListRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mWifiAPName: TextView
        val mClickableRow: View
        val mSelectIcon: ImageView
        val mWifiIcon: ImageView
        init {
            mWifiAPName = itemView.findViewById(R.id.wifi_ap_text_view) as TextView
            mClickableRow = itemView.findViewById(R.id.clickable_row)
            mSelectIcon = itemView.findViewById(R.id.checked_image_view) as ImageView
            mWifiIcon = itemView.findViewById(R.id.wifi_icon) as ImageView
        }
    }


    /**
     * Positions 0 to mWifiList.size-1 are scanned APs; position mWifiList.size is the Other row
     * when getItemCount includes it.
     */
    inner class WifiListAdapter(private val mCommandFragment: CommandFragment) : RecyclerView.Adapter<WifiListRowViewHolder>() {
        internal val fragment: WifiSetupFragment4_ScannedListShown get() = this@WifiSetupFragment4_ScannedListShown


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListRowViewHolder {
            val v = LayoutInflater.from(mCommandFragment.activity)
                .inflate(R.layout.wifi_list_row, parent, false)
            return WifiListRowViewHolder(v)
        }

        /**
         * Each bind attaches a new click listener. The Other row gets one built from the adapter
         * alone, and an AP row gets one built with its WifiAP.
         */
        override fun onBindViewHolder(holder: WifiListRowViewHolder, position: Int) {
            // the extra row after the scanned list is the "Other" entry
            if (position == mWifiList.size) {
                holder.mWifiAPName.text = getString(R.string.v2_other)
                // Hides the Wi-Fi icon for the Other row; AP rows set it back to VISIBLE, since
                // holders are reused between both kinds.
                holder.mWifiIcon.visibility = View.GONE
                holder.mClickableRow.setOnClickListener(WifiSetupFragment4ScannedListShownWifiListAdapterOnBindViewHolderClosure(this))
            } else {
                val ap = mWifiList[position]
                holder.mWifiIcon.visibility = View.VISIBLE
                holder.mWifiAPName.text = ap.ssid
                // INVISIBLE rather than GONE keeps the tick's space, so names stay aligned whether
                // or not the row is selected.
                if (ap.isSelected) {
                    holder.mSelectIcon.visibility = View.VISIBLE
                } else {
                    holder.mSelectIcon.visibility = View.INVISIBLE
                }
                holder.mClickableRow.setOnClickListener(WifiSetupFragment4ScannedListShownWifiListAdapterOnBindViewHolderClosure2(this, ap))
            }
        }


        /**
         * When the flavor flag is true, the list has no Other row; otherwise one is appended. For
         * example, 3 scanned APs give 3 rows in the first case and 4 in the second, with position
         * 3 as Other.
         */
        override fun getItemCount(): Int {
            @Suppress("UNNECESSARY_SAFE_CALL")
            return when (FlavorFactory.getFlavorInstance().isVDPShowOtherSSID_Secom) {
                true -> {
                    mWifiList.size
                }
                else -> {
                    mWifiList.size + 1
                }
            }
        }

    }

    /**
     * Hides this fragment while the waiting fragment is shown, with a fade, in one transaction.
     */
    private fun showWaitingCursorFragment() {
        requireActivity().supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .show(mWaitingCursorFragment)
            .hide(this)
            .commit()
    }

    /**
     * Reverses showWaitingCursorFragment; both survey listeners call it, so the list returns on
     * success and on error.
     */
    private fun hideWaitingCursorFragment() {
        requireActivity().supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .hide(mWaitingCursorFragment)
            .show(this)
            .commit()
    }
    // open, WEP, WPAPSK, WPA2PSK,
    //0- NONE, 1- AES, 2-TKIP
    internal fun showWifiSettingDialog() {
        // **********************for others wifi input dialog
        val aNewReasonDialog = AlertDialog.Builder(context)
        // Inflated with a null parent because the view goes into the dialog through setView.
        val aNewReasonDialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_wifi_setup_wizard_others, null)
        aNewReasonDialog.setView(aNewReasonDialogView)
        val buttonOK = aNewReasonDialogView.findViewById(R.id.ok_button) as Button
        val buttonCancel = aNewReasonDialogView.findViewById(R.id.cancel_button) as Button

        val mWifiSSID = aNewReasonDialogView.findViewById(R.id.ssid_editText) as EditText
        val mWifiPassword = aNewReasonDialogView.findViewById(R.id.password_editText) as EditText

        val authSpinner = aNewReasonDialogView.findViewById(R.id.auth_mode_spinner) as Spinner
        val encrypSpinner = aNewReasonDialogView.findViewById(R.id.encryption_spinner) as Spinner

        val authListAdapter = ArrayAdapter.createFromResource(context, R.array.authentication_mode,R.layout.wifi_setup_spinner_text)
        val encrypListAdapter = ArrayAdapter.createFromResource(context, R.array.encryption_type,R.layout.wifi_setup_spinner_text)

        authListAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        encrypListAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)

        authSpinner.adapter = authListAdapter
        encrypSpinner.adapter = encrypListAdapter
        val dialog = aNewReasonDialog.create()
        dialog.setCancelable(true)
        // The dialog closes on Back but not on a touch outside it.
        dialog.setCanceledOnTouchOutside(false)

        mWifiSSID.text
        mWifiPassword.text
        // Filled in only by the spinner listeners below; if no selection event arrives, they stay
        // empty and are written to the AP as is.
        var authMode = ""
        var encryptType = ""
        authSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                        position: Int, id: Long) {
                // Any position beyond 3 leaves authMode at its previous value.
                if (position == AUTH_MODE_NONE)
                {
                    authMode = "OPEN"
                }else
                    if (position == AUTH_MODE_WEP)
                    {
                        authMode = "WEP"
                    } else
                        if (position == AUTH_MODE_WPAPSK)
                        {
                            authMode = "WPAPSK"
                        } else
                            if (position == AUTH_MODE_WPA2PSK)
                            {
                                authMode = "WPA2PSK"
                            }


            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
        encrypSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                        position: Int, id: Long) {
                // Any position beyond 2 leaves encryptType at its previous value.
                if (position == ENCRYPT_TYPE_NONE)
                {
                    encryptType = "NONE"
                } else
                    if (position == ENCRYPT_TYPE_AES)
                    {
                        encryptType = "AES"
                    } else
                        if (position == ENCRYPT_TYPE_TKIP)
                        {
                            encryptType   = "TKIP"
                        }


            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }


        buttonOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only a non-empty SSID is accepted; otherwise the click does nothing and the
                // dialog stays open. mSelectedAP must already be non-null, since its fields are
                // overwritten through !!.
                if (mWifiSSID.text.toString() != null && mWifiSSID.text.toString() != "") {
                    mSelectedAP!!.ssid = mWifiSSID.text.toString()
                    mSelectedAP!!.authMode = authMode
                    mSelectedAP!!.encryptType = encryptType
                    mSelectedAP!!.wifipassword = mWifiPassword.text.toString()
                    LogUtils.d("[WifiSetupFragment4_ScannedListShown][Others] Setting = ", mSelectedAP.toString())
                    // Passes true so the next step knows the network was typed in rather than
                    // picked from the scan.
                    setWifiResultToNextFragment(true)    // input from [Other]
                    dialog.dismiss()
                }
            }
        })
        buttonCancel.setOnClickListener(WifiSetupFragment4ScannedListShownShowWifiSettingDialogClosure4(dialog))
        // The dialog is added to mDialogs before it is shown.
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Does nothing without a selection. _4Secure and _GX go to the _4Secure password fragment.
     * _4Both goes to the _4Door one when sXML_Version is 6 and to the _4Secure one otherwise.
     * Every other app type goes to _4Door. Each receives the AP, the custom flag and this fragment
     * as its previous fragment.
     */
    private fun setWifiResultToNextFragment(iscustomwifi : Boolean) {
        if (mSelectedAP == null) {
            return
        }
        var nextFragment: CommandFragment
        if ((AppType.current != AppType._4Secure) && (AppType.current != AppType._GX) ) {
            if(AppType.current == AppType._4Both){
                if(GlobalInfo.sXML_Version == 6){
                    var temp = WifiSetupFragment5_0_EnterWifiPassword_4Door.newInstance()
                    temp.setWifiAP(mSelectedAP!!)
                    temp.setCustomWifi(iscustomwifi)
                    temp.setPreviousFragment(this)
                    nextFragment = temp
                }
                else {
                    var temp = WifiSetupFragment5_0_EnterWifiPassword_4Secure.newInstance()
                    temp.setWifiAP(mSelectedAP!!)
                    temp.setCustomWifi(iscustomwifi)
                    temp.setPreviousFragment(this)
                    nextFragment = temp
                }
            }else {
                var temp = WifiSetupFragment5_0_EnterWifiPassword_4Door.newInstance()
                temp.setWifiAP(mSelectedAP!!)
                temp.setCustomWifi(iscustomwifi)
                temp.setPreviousFragment(this)
                nextFragment = temp
            }
        } else {
            var temp = WifiSetupFragment5_0_EnterWifiPassword_4Secure.newInstance()
            temp.setWifiAP(mSelectedAP!!)
            temp.setCustomWifi(iscustomwifi)
            temp.setPreviousFragment(this)
            nextFragment = temp

        }
        // The waiting fragment was added to the activity's manager, not inside this fragment, so
        // it is removed explicitly before moving on; each onCreateView adds a fresh one.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .remove(mWaitingCursorFragment)
            .commit()
        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, nextFragment, "wifi_setup_fragment5_enter_password")
    }

    /**
     * The outer else belongs to the _4Both check. _4Both shows 5 dots when sXML_Version is 6 and 6
     * otherwise, both at position 2. Every other app type shows 4 or 5 dots at position 1.
     */
    private fun setStepDotsCount(stepdots: CircleIndicator) {
        if (AppType.current == AppType._4Both)
            if(GlobalInfo.sXML_Version==6) {
                stepdots.setCount(5)
                stepdots.setCurrent(2)
            }
            else {
                stepdots.setCount(6)
                stepdots.setCurrent(2)
            }
        else
            if(GlobalInfo.sXML_Version==6)
            {
                stepdots.setCount(4)
                stepdots.setCurrent(1)
            }

            else
            {
                stepdots.setCount(5)
                stepdots.setCurrent(1)
            }

    }
}
