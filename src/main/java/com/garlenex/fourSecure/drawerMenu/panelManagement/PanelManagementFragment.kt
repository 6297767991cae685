/*
 * Shows the panel's name and MAC address, and opens a rename screen when the user taps the name
 * row. Each time the fragment resumes, it sends the PANEL_INFO command with an empty parameter
 * object and the session token from GlobalInfo. The response listener then writes the returned
 * fields into the two text views. Because onResume runs again when the user comes back from
 * SetPanelNameActivity, a successful rename is fetched again and shown with no extra wiring.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener

import org.json.JSONObject

class PanelManagementFragment : CommandFragment() {

    private lateinit var mDeviceNameTextView: TextView
    private lateinit var mMacTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_panel_management, container, false)

        mDeviceNameTextView = view.findViewById<View>(R.id.panel_name_text_view) as TextView
        val panelNameBlock = view.findViewById<ViewGroup>(R.id.panel_name_layout)
        panelNameBlock.setOnClickListener {
            // The name currently on screen is passed along so the rename screen can prefill it and
            // refuse an unchanged value.
            val intent = SetPanelNameActivity.newIntent(requireContext(), mDeviceNameTextView.text.toString())
            startNewActivity(false, intent)
        }
        mMacTextView = view.findViewById<View>(R.id.mac_text_view) as TextView

        return view
    }

    override fun onResume() {
        super.onResume()
        updateDeviceInfo()
    }

    private fun updateDeviceInfo() {
        val command = HomePortalCommands.PANEL_INFO
        val params = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, params, GetDeviceInfoResponseListener(this, true),
                GetDeviceInfoErrorListener(this, true, command), true, null)
    }

    /**
     * Receives the fragment as referencedFragment and casts it back to PanelManagementFragment to
     * reach the lateinit views. It is only created from updateDeviceInfo, so the cast always
     * matches.
     */
    private class GetDeviceInfoResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (result) {
                if (responseJsonObject.has("data")) {
                    val dataJSONObject = responseJsonObject.getJSONObject("data")
                    val fragment = referencedFragment as PanelManagementFragment

                    // Each key is applied only when present. For example, a response with "name"
                    // but no "mac" updates the name and leaves the MAC text as it was.
                    if (dataJSONObject.has("name")) {
                        fragment.mDeviceNameTextView.text = dataJSONObject.getString("name").toString()
                    }
                    if (dataJSONObject.has("mac")) {
                        fragment.mMacTextView.text = dataJSONObject.getString("mac").toString()
                    }
                }
            }
        }
    }

    private class GetDeviceInfoErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean, command: String) : VolleyErrorListener(outerclass, showProgressDialog, command) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    companion object {

        fun newInstance(): PanelManagementFragment {
            return PanelManagementFragment()
        }
    }
}
