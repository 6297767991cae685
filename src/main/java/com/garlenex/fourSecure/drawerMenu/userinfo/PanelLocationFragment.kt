/*
 * Shows a form filled in from the PanelLocationInfo in the host activity's intent and posts the
 * edited address to the server. onCreateView inflates the layout, binds the text fields and the
 * state spinner, fills them from the extra and then wires the buttons. Save checks the required
 * fields in turn and, if they all pass, sends USER_INFO_POST. A successful response closes the
 * activity, and Cancel closes it without sending anything. States are listed in the adapter by
 * full name but are shown and sent in short form.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.StateHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter

import org.json.JSONObject

class PanelLocationFragment : CommandFragment() {
    private lateinit var mAddressEditText: EditText
    private lateinit var mAddressSecondEditText: EditText
    private lateinit var mCityEditText: EditText
    private lateinit var mZipCodeEditText: EditText
    private lateinit var mStateSpinner: Spinner
    private lateinit var mStateAdapter: HintBaseAdapter<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_panel_location, container, false)

        // This must come before setupPanelLocationInfo because the lateinit fields and
        // mStateAdapter are assigned here. Reading them any earlier throws
        // UninitializedPropertyAccessException.
        initPanelLocationBlock(v, inflater)
        // The activity must have been started through PanelLocationActivity.newIntent, since a
        // missing extra makes this non-null cast throw.
        val panelLocationInfo = requireActivity().intent
                .getSerializableExtra(PanelLocationActivity.EXTRA_PANEL_LOCATION) as PanelLocationInfo
        setupPanelLocationInfo(panelLocationInfo)

        initButtons(v)

        return v
    }

    private fun initPanelLocationBlock(v: View, inflater: LayoutInflater) {
        mAddressEditText = v.findViewById<View>(R.id.address_text_field) as EditText
        mAddressSecondEditText = v.findViewById<View>(R.id.address_text_field_second) as EditText
        mCityEditText = v.findViewById<View>(R.id.city_text_field) as EditText
        mZipCodeEditText = v.findViewById<View>(R.id.zip_code_text_field) as EditText

        // The second address line reuses the first line's label with " 2" appended rather than
        // having its own string.
        mAddressSecondEditText.hint = resources.getString(R.string.v2_account_address) + " 2"

        mStateSpinner = v.findViewById<View>(R.id.state_spinner) as Spinner
        val defaultView = inflater.inflate(R.layout.spinner_custom_view, null, false)
        val objects = StateHelper.states

        mStateAdapter = object : HintBaseAdapter<String>(context, defaultView, objects) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)

                // Non-hint rows write into android.R.id.text1 rather than title_text_view. They
                // display the short form that mapStateToShortForm returns for the full name held
                // in objects.
                if (position == hiddenPosition) {
                    // Hint row: hide the icon and show the full hint text
                    view.findViewById<View>(R.id.icon_image_view).visibility = View.GONE
                    val textView = view.findViewById<View>(R.id.title_text_view) as TextView
                    textView.text = objects[hiddenPosition]
                } else {
                    val textView = view.findViewById<View>(android.R.id.text1) as TextView
                    textView.text = StateHelper.mapStateToShortForm(objects[position])
                }

                return view
            }
        }
        mStateAdapter.setDropDownViewResource(R.layout.wifi_setup_spinner_text_dropdown)
        mStateSpinner.adapter = mStateAdapter
    }

    private fun setupPanelLocationInfo(locationInfo: PanelLocationInfo) {
        mAddressEditText.setText(locationInfo.address)
        mAddressSecondEditText.setText(locationInfo.address2)
        mCityEditText.setText(locationInfo.city)
        mZipCodeEditText.setText(locationInfo.zipCode)
        // The stored state is in short form while the adapter holds full names, so it is mapped
        // back before its position is looked up. This is the reverse of the mapping done when
        // posting.
        val position = mStateAdapter.getPosition(StateHelper.mapShortFormToState(locationInfo.state))
        mStateSpinner.setSelection(position)
    }

    private fun initButtons(v: View) {
        val cancelButton = v.findViewById<View>(R.id.btn_cancel) as Button
        cancelButton.setOnClickListener { finishCurrentActivity() }

        val saveButton = v.findViewById<View>(R.id.btn_save) as Button
        saveButton.setOnClickListener {
            val msg = getString(R.string.v2_mg_required_cannot_be_blank)

            // Fields are checked in the order address, city, state, zip. The first empty required
            // field shows a single toast and stops the check. Helper.isRequiredChecking decides,
            // per view id, whether a field is required at all. The second address line is never
            // checked.
            if (Helper.isRequiredChecking(mAddressEditText.id) && mAddressEditText.text.toString().length == 0) {
                UIHelper.showToast(msg)
            } else if (Helper.isRequiredChecking(mCityEditText.id) && mCityEditText.text.toString().length == 0) {
                UIHelper.showToast(msg)
            } else if (Helper.isRequiredChecking(mStateSpinner.id) && mStateSpinner.selectedItemPosition == 0) {
                UIHelper.showToast(msg)
            } else if (Helper.isRequiredChecking(mZipCodeEditText.id) && mZipCodeEditText.text.toString().length == 0) {
                UIHelper.showToast(msg)
            } else {
                doPostUserInfo()
            }
        }
    }

    private fun doPostUserInfo() {
        val command = HomePortalCommands.USER_INFO_POST
        val params = JSONObject()
        // Values are sent exactly as typed, so a blank address2 goes out as an empty string.
        params.put("address", mAddressEditText.text.toString())
        params.put("address2", mAddressSecondEditText.text.toString())
        params.put("city", mCityEditText.text.toString())
        params.put("zipcode", mZipCodeEditText.text.toString())
        // This converts back to the short form, matching the form that setupPanelLocationInfo maps
        // from.
        params.put("state", StateHelper.mapStateToShortForm(mStateSpinner.selectedItem.toString()))

        // Only builds whose flavor instance is FlavorNTactFlavor add syncPanelAddrTZ=1; other
        // flavors send the address fields alone.
        if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            params.put("syncPanelAddrTZ", "1")
        }

        // The request is sent with the session token from GlobalInfo. On success the response body
        // is ignored and the host activity is finished.
        sendRESTCommand(command, GlobalInfo.sToken, params,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val fragment = referencedFragment as PanelLocationFragment
                        fragment.finishCurrentActivity()
                    }
                },
                object : VolleyErrorListener(this@PanelLocationFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
                }, true, null)
    }

    companion object {

        /**
         * It takes no arguments because the fragment reads its data from the host activity's
         * intent, not from fragment arguments.
         */
        fun newInstance(): PanelLocationFragment {
            return PanelLocationFragment()
        }
    }
}
