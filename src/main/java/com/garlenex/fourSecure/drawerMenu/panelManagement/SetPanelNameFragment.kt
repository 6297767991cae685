/*
 * Lets the user edit the panel name and send it to the panel. The edit field is prefilled from the
 * hosting activity's EXTRA_DEVICE_NAME. Save validates the text and, if it passes, doPutPanelInfo
 * sends PUT_PANEL_INFO with a "panel_name" parameter. When the response passes the shared check,
 * the listener stores the new name in GlobalInfo.sPanelName and finishes the activity, which
 * returns the user to the screen that launched it.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

class SetPanelNameFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_set_device_name, container, false)

        val intent = requireActivity().intent
        // This is null when the activity was started without the extra; the field then starts
        // empty, and the unchanged-name check below never matches.
        val deviceName = intent.extras?.getString(SetPanelNameActivity.EXTRA_DEVICE_NAME)

        val deviceNameEditText = view.findViewById<EditText>(R.id.device_name_edit_text)
        deviceNameEditText.setText(deviceName)
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        cancelButton.setOnClickListener { finishCurrentActivity() }

        val saveButton = view.findViewById<Button>(R.id.save_button)
        saveButton.setOnClickListener {
            var msg: String
            // Checks run in order and only the first failing one shows its toast: empty first,
            // then longer than TEXT_MAXIMUM_LENGTH, then equal to the original. For example, a
            // 31-character name is refused while a 30-character one passes. The text is not
            // trimmed, so spaces count toward the length and a name of only spaces is not empty.
            when {
                deviceNameEditText.text.toString().isEmpty() -> {
                    //如果name為空時,需顯示提示訊息
                    msg = requireActivity().resources.getString(R.string.v2_mg_required_cannot_be_blank)
                    UIHelper.showToast(msg)
                }
                deviceNameEditText.text.length > TEXT_MAXIMUM_LENGTH -> {
                    //如果新的name長度超過30時,需提示系統限制與阻擋新的name
                    //Maximum limit length 30 characters.
                    msg = getString(R.string.v2_mg_max_limit_length)
                    UIHelper.showToast(msg)
                }
                deviceNameEditText.text.toString() == deviceName -> {
                    //如果新的name必須從舊的name設置成另一個名稱,否則不做任何事直到使用者更改新的name。
                    //The New Name is same as the Existing Name, try another name.
                    msg = requireActivity().resources.getString(R.string.v2_mg_name_exists_try_another)
                    UIHelper.showToast(msg)
                }
                else -> doPutPanelInfo(deviceNameEditText.text.toString())
            }
        }

        return view
    }

    private fun doPutPanelInfo(deviceName: String) {
        val command = HomePortalCommands.PUT_PANEL_INFO
        val params = JSONObject()

        try {
            params.put("panel_name", deviceName)
        } catch (excption: JSONException) {
            Helper.logExecptionStackTrace(excption)
        }

        sendRESTCommand(command, GlobalInfo.sToken, params, SetPanelNameResponseListener(this, true, deviceName),
                SetPanelNameErrorListener(this, true, command), true, null)
    }

    /**
     * The name is captured when the request is built rather than read again from the field, so the
     * value saved to GlobalInfo is exactly the one that was sent.
     */
    private class SetPanelNameResponseListener(outerclass: CommandFragment,
                                               showProgressDialog: Boolean, val name: String) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                // When the check fails, nothing is stored and the activity stays open, so the user
                // can edit and save again.
                GlobalInfo.sPanelName = name
                (referencedFragment as SetPanelNameFragment).finishCurrentActivity()
            }
        }
    }

    private class SetPanelNameErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) : VolleyErrorListener(outerclass, showProgressDialog, command) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    companion object {

        /**
         * This is an inclusive upper bound, counted as the number of chars in the field's text.
         */
        private val TEXT_MAXIMUM_LENGTH = 30

        fun newInstance(): SetPanelNameFragment {
            return SetPanelNameFragment()
        }
    }
}
