/*
 * Shows a warning dialog for one device sid that the user can only close with OK or Cancel, and
 * remembers which sids each user asked never to be warned about again. isShowWarning reads the
 * saved record. show builds the dialog on first use and then reuses it. A button press reports
 * back through the OnDismissListener. The record is a JSON map from GlobalInfo.sUserID to a list
 * of sids, stored in a SharedPreferences file whose name depends on the fragment's type.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.support.v7.app.AlertDialog
import android.widget.CheckBox
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamP2PDeviceDetailFragment
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.HADeviceFragment
import com.google.gson.Gson

/**
 * @description Warning dialog for shutter control. Device sids confirmed with "never ask again"
 * are remembered per user, so the warning is not shown again for them.
 */

class ShutterControlWarningDialog(private val fragment: PollingCommandFragment, private val deviceSid: String) {

    /**
     * When no listener is set, the buttons still save and dismiss but notify no one.
     */
    private var mOnDismissListener: OnDismissListener? = null

    private val KEY_PREF_HA_DEVICE = "key_pref_ha_device"
    private val KEY_PREF_IP_CAM_DEVICE = "key_pref_ip_cam_device"
    private val KEY_WARNING_DATA = "key_warning_data"

    /**
     * The dialog is built on the first show, so the fragment's context and inflater must be
     * available at that point. The same dialog and checkbox are reused for every later show.
     */
    private val mWarningDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(fragment.context)
        val view = fragment.layoutInflater.inflate(R.layout.dialog_shutter_control_warning, null, false)
        val checkBox = view.findViewById<CheckBox>(R.id.never_ask_again_check_box)
        with(builder) {
            setView(view)
            setPositiveButton(R.string.v2_ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (checkBox.isChecked) {
                        saveData(deviceSid)
                    }
                    mOnDismissListener?.onConfirm()
                    dialog?.dismiss()
                }
            })
            setNegativeButton(R.string.v2_cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The dialog is reused, so Cancel clears the checkbox and the next show starts
                    // with it unchecked.
                    checkBox.isChecked = false
                    mOnDismissListener?.onCancel()
                    dialog?.dismiss()
                }
            })
        }

        return@lazy builder.create().also {
            // Back and touches outside the dialog cannot close it, so every close passes through a
            // button and reaches the listener.
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
    }

    fun isShowWarning(): Boolean {
        return !isDeviceSidExist(deviceSid)
    }

    /**
     * Returns false when nothing is stored or the current user has no entry. For example, with
     * stored {"u1":["a"]} and sid "a", it returns true for user u1 and false for u2.
     */
    private fun isDeviceSidExist(deviceSid: String) : Boolean {
        val accounts = loadData()
        if (accounts == null || !accounts.containsKey(GlobalInfo.sUserID)) {
            return false
        }

        return accounts[GlobalInfo.sUserID]?.firstOrNull{it == deviceSid} != null
    }

    fun show() {
        mWarningDialog.show()
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        mOnDismissListener = listener
    }

    /**
     * There are three cases: no stored map, so a new one is written; the user already has a list,
     * so the sid is appended; the user has no list yet, so a one-item list is added.
     */
    fun saveData(deviceSid: String) {
        var accounts = loadData()
        if (accounts == null) {
            var newAccounts = hashMapOf<String, List<String>>()
            newAccounts.put(GlobalInfo.sUserID, listOf(deviceSid))
            val accountsString = Gson().toJson(newAccounts)
            getSharedPreference().edit().putString(KEY_WARNING_DATA, accountsString).apply()
        } else {
            if (accounts.containsKey(GlobalInfo.sUserID)) {
                var deviceSids = accounts[GlobalInfo.sUserID] as MutableList<String>
                // A sid that is already stored causes no write.
                if (deviceSids.firstOrNull{it == deviceSid} == null) {
                    deviceSids.add(deviceSid)
                    accounts.put(GlobalInfo.sUserID, deviceSids)
                    val accountsString = Gson().toJson(accounts)
                    getSharedPreference().edit().putString(KEY_WARNING_DATA, accountsString).apply()
                }
            } else {
                accounts.put(GlobalInfo.sUserID, listOf(deviceSid))
                val accountsString = Gson().toJson(accounts)
                getSharedPreference().edit().putString(KEY_WARNING_DATA, accountsString).apply()
            }
        }
    }

    private fun loadData() : MutableMap<String, List<String>>? {
        val sharedPreferences = getSharedPreference()
        // A missing or empty stored value makes this method return null, which callers treat as
        // having no saved data.
        val accountString = sharedPreferences.getString(KEY_WARNING_DATA, "")
        return if (accountString.length > 0) {
            @Suppress("UNCHECKED_CAST")
            Gson().fromJson(accountString, Map::class.java) as MutableMap<String, List<String>>?
        } else null
    }

    private fun getSharedPreference(): SharedPreferences {
        // Each fragment type gets its own preference file. For example, HADeviceFragment uses this
        // class's name followed by ".key_pref_ha_device", so HA device and IP camera screens keep
        // separate lists.
        val prefKey = when(fragment) {
            is HADeviceFragment -> javaClass.name+"."+KEY_PREF_HA_DEVICE
            is IPCamP2PDeviceDetailFragment -> javaClass.name+"."+KEY_PREF_IP_CAM_DEVICE
            else -> javaClass.name
        }
        return fragment.context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
    }

    /**
     * onConfirm runs after OK, once any save is done, and onCancel runs after Cancel.
     */
    interface OnDismissListener {
        fun onConfirm()
        fun onCancel()
    }
}
