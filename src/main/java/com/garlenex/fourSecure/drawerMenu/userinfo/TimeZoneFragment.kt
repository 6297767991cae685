/*
 * Lets the user pick a time zone from a hint spinner and posts the choice to the server.
 * onCreateView inflates the layout, fills the spinner from TimeZoneHelper.timeZones and preselects
 * the zone passed in the host activity's EXTRA_TIME_ZONE extra. It then wires Cancel and Save.
 * Save may reject position 0 when the spinner is required; otherwise doPostUserTimeZone maps the
 * label to its raw value and sends USER_TIME_ZONE_POST with the session token. The response
 * handler closes the activity.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import com.garlenex.fourSecure.helpers.TimeZoneHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.HintBaseAdapter

import org.json.JSONObject

class TimeZoneFragment : CommandFragment() {
    /**
     * Assigned in initTimeZoneSpinner during onCreateView; the Save handler and doPostUserTimeZone
     * read it, so they rely on the view having been created.
     */
    private lateinit var mTimeZoneSpinner: Spinner

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_time_zone, container, false)

        initTimeZoneSpinner(inflater, v)
        initButtons(v)

        return v
    }

    private fun initTimeZoneSpinner(inflater: LayoutInflater, v: View) {
        mTimeZoneSpinner = v.findViewById(R.id.time_zone_spinner) as Spinner

        // Passed to HintBaseAdapter and inflated without a parent, since it is not attached to any
        // view here.
        val nothingSelectedLayout = inflater.inflate(R.layout.spinner_custom_view, null, false)

        val timeZones = TimeZoneHelper.timeZones

        val hintBaseAdapter = object : HintBaseAdapter<String>(context, nothingSelectedLayout, timeZones) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val v = super.getView(position, convertView, parent)

                // The hidden row still shows its time zone text as the title
                if (position == hiddenPosition) {
                    val title_text_view = v.findViewById(R.id.title_text_view) as TextView
                    // Indexes the same timeZones list given to the adapter, so hiddenPosition must
                    // fall within that list.
                    title_text_view.text = timeZones[hiddenPosition]
                }

                return v
            }
        }

        mTimeZoneSpinner.adapter = hintBaseAdapter

        // Null when the activity was started without the extra, and in that case getPosition
        // receives null.
        val supportedTimeZone: String? = requireActivity().intent.extras?.getString(TimeZoneActivity.EXTRA_TIME_ZONE)
        val timeZonePosition = hintBaseAdapter.getPosition(supportedTimeZone)
        mTimeZoneSpinner.setSelection(timeZonePosition)
    }

    private fun initButtons(v: View) {
        val btnCancel = v.findViewById<View>(R.id.btn_cancel) as Button
        btnCancel.setOnClickListener {
            finishCurrentActivity()
        }

        val btnSave = v.findViewById<Button>(R.id.btn_save)
        btnSave.setOnClickListener {
            // Whether the field is required is looked up by the spinner's view id, and position 0
            // counts as no selection.
            val isTimeZoneRequired = Helper.isRequiredChecking(mTimeZoneSpinner.id)

            // Example: if the field is required and row 0 is selected, a toast is shown and
            // nothing is sent; any other row, or a spinner that is not required, goes on to the
            // post.
            if (isTimeZoneRequired && mTimeZoneSpinner.selectedItemPosition == 0) {
                UIHelper.showToast(getString(R.string.v2_mg_timezone_required))
            } else {
                doPostUserTimeZone()
            }
        }
    }

    private fun doPostUserTimeZone() {
        val command = HomePortalCommands.USER_TIME_ZONE_POST

        val jsonParams = JSONObject()
        // The server gets TimeZoneHelper's raw value rather than the displayed label, which is
        // taken from the selected item's string form.
        jsonParams.put("timezone", TimeZoneHelper.mapTimeZoneToRawValue(mTimeZoneSpinner.selectedItem.toString()))

        // Only the FlavorNTactFlavor build adds syncPanelAddrTZ as "1"; other flavors send only
        // the timezone field.
        if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
            jsonParams.put("syncPanelAddrTZ", "1")
        }


        // Both listeners are given this fragment and hand it back as referencedFragment, which the
        // success handler casts to TimeZoneFragment to close the activity.
        sendRESTCommand(command, GlobalInfo.sToken, jsonParams,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        (referencedFragment as TimeZoneFragment).finishCurrentActivity()
                    }
                },
                object : VolleyErrorListener(this@TimeZoneFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                }, true, null)

    }

    companion object {

        /**
         * Creates the fragment with no arguments; it reads its starting time zone from the host
         * activity's intent instead.
         */
        fun newInstace(): TimeZoneFragment {
            return TimeZoneFragment()
        }
    }
}
