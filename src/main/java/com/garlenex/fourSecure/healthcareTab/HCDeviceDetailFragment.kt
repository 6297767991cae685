/*
 * Shows one health device's readings for the user tied to it and lets that user be switched.
 * onCreateView resolves the device's type from MedicalsCenter and loads or creates the stored
 * HealthUser row, and each onResume asks the server for that user's history. The reply comes back
 * through HistoryResponseListener, which calls parseHistory, or showNoRecordDialog when there is
 * no data. parseHistory turns each record into a (minutes, text) point and fills the history text.
 * The info button and chart taps then show dialogs built from the latest measurement or from that
 * text, each with a listener picked by kindIndex().
 */
package com.garlenex.fourSecure.healthcareTab

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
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
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.Measurement
import com.garlenex.fourSecure.models.MedicalsCenter
import com.github.mikephil.charting.charts.LineChart

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class HCDeviceDetailFragment : PollingCommandFragment() {
    /**
     * Area and zone are set by newInstance and read again from the arguments in onCreateView, so
     * they survive the fragment being made again. An unknown device leaves mDeviceType at "",
     * which kindIndex() treats as kind 2.
     */
    private var mDeviceArea: String = ""
    private var mDeviceZone: String = ""
    private var mDeviceType: String = ""
    /**
     * mUser.user_id is a numeric string and is used as an index into the device's measurement
     * list. It is the one value the user-select screen changes and that each history request
     * sends.
     */
    private lateinit var mUserDB: HealthUsersDatabaseHandler
    private lateinit var mUser: HealthUser

    private lateinit var mUserTextView: TextView
    private lateinit var mChangeUserButton: ImageView
    private lateinit var mInfoButton: ImageView
    private lateinit var mChart: LineChart
    private lateinit var mHistoryTextView: TextView

    // one history point: x = measure time in minutes, y = value shown in the chart
    internal val mHistory = ArrayList<Pair<Float, String>>()
    /**
     * Turns a history point's minute count into the label that starts its history line.
     */
    private val mXFormatter = HCDeviceDetailFragmentAxisValueFormatterClosure()
    /**
     * Formats the Fahrenheit number that temperatureText builds.
     */
    private val mTemperatureFormatter = HCDeviceDetailFragmentAxisFarenheitFormatterClosure()

    /**
     * The arguments win over the fields. After the system recreates the fragment, only the
     * arguments are left to restore area and zone.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mDeviceArea = arguments?.getString("device_area") ?: mDeviceArea
        mDeviceZone = arguments?.getString("device_zone") ?: mDeviceZone
        val v = inflater.inflate(R.layout.fragment_hc_device_detail, container, false)

        mDeviceType = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)?.type ?: ""
        mUserDB = HealthUsersDatabaseHandler(requireContext())
        // When no row matches this MAC ID, area and zone, a new one is added. Later updateUser
        // calls then have a stored row to change.
        mUser = mUserDB.getUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone)
                ?: HealthUser(GlobalInfo.sMacID, mDeviceArea, mDeviceZone).also { mUserDB.addUser(it) }

        mUserTextView = v.findViewById(R.id.user_name_text) as TextView
        mChangeUserButton = v.findViewById(R.id.edit_button) as ImageView
        mInfoButton = v.findViewById(R.id.info_button) as ImageView
        mChart = v.findViewById(R.id.chart) as LineChart
        mHistoryTextView = v.findViewById(R.id.history_text_view) as TextView

        mChangeUserButton.setOnClickListener {
            // The current user index goes to the select screen, and its choice comes back through
            // onActivityResult under SELECT_USER_REQUEST.
            startActivityForResult(HCUserSelectActivity.newIntent(requireContext(), mUser.user_id.toInt(), mDeviceArea, mDeviceZone), SELECT_USER_REQUEST)
        }

        // latest record of the selected user
        mInfoButton.setOnClickListener {
            // One of four OK listeners, following the same kind mapping as kindIndex(); any kind
            // other than 1 to 3 gets the fourth.
            val listener = when (kindIndex()) {
                1 -> HCDeviceDetailFragmentOnCreateViewOnClickClosure14x1
                2 -> HCDeviceDetailFragmentOnCreateViewOnClickClosure14x2
                3 -> HCDeviceDetailFragmentOnCreateViewOnClickClosure14x3
                else -> HCDeviceDetailFragmentOnCreateViewOnClickClosure14x4
            }
            showDialog(latestRecordText(), listener)
        }

        // the whole history as text
        mChart.setOnClickListener {
            val listener = when (kindIndex()) {
                1 -> HCDeviceDetailFragmentOnCreateViewOnClickClosure15x1
                2 -> HCDeviceDetailFragmentOnCreateViewOnClickClosure15x2
                3 -> HCDeviceDetailFragmentOnCreateViewOnClickClosure15x3
                else -> HCDeviceDetailFragmentOnCreateViewOnClickClosure15x4
            }
            // Shows whatever parseHistory or showNoRecordDialog last wrote. Before the first
            // reply, that is the layout's own text.
            showDialog(mHistoryTextView.text.toString(), listener)
        }

        // Needs mUser and mUserTextView, so it has to run after both are set.
        updateUserName()
        return v
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. A fragment's onActivityResult is delivered before onResume, so
        // after a new user is picked this request already sends the new user_id.
        doGetHistory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_USER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra falls back to index 0. The choice is saved for this area and zone
            // before the name is shown again.
            mUser.user_id = data.getIntExtra(SELECT_USER_EXTRA, 0).toString()
            mUserDB.updateUser(mUser)
            updateUserName()
        }
    }

    // 1: blood pressure, 2: blood glucose / pill, 3: weight, 4: temperature
    private fun kindIndex(): Int = when (mDeviceType) {
        "device_type.bpm" -> 1
        "device_type.weight_scale" -> 3
        "device_type.ear_thermometer" -> 4
        else -> 2
    }

    /**
     * Picks the measurement at the user's index in the device's list. It returns null when the
     * device is unknown or the list is too short; for example, user_id "2" with two measurements
     * gives null.
     */
    private fun currentMeasurement(): Measurement? {
        val measurements = MedicalsCenter.getInstace().getMedicalByAreaZone(mDeviceArea, mDeviceZone)?.getmMeasurements()
        val index = mUser.user_id.toInt()
        return if (measurements != null && measurements.size > index) measurements[index] else null
    }

    private fun updateUserName() {
        val name = currentMeasurement()?.getmName()
        // An empty or missing name falls back to a 1-based label, so user_id "0" shows the v2_user
        // string followed by 1.
        mUserTextView.text = if (!name.isNullOrEmpty()) name
                else "${resources.getString(R.string.v2_user)} ${mUser.user_id.toInt() + 1}"
    }

    private fun latestRecordText(): String {
        // Gives the no-record text when currentMeasurement() finds nothing.
        val m = currentMeasurement() ?: return resources.getString(R.string.v2_mg_no_record)
        return when (kindIndex()) {
            // Each missing part prints as "-". For example, a reading with no pulse ends in "/ -".
            1 -> "${m.getmBp_Data() ?: "-"}\n${m.getmSystolic() ?: "-"} / ${m.getmDiastolic() ?: "-"} / ${m.getmPulse() ?: "-"}"
            3 -> "${m.getmWeightLatestDate() ?: "-"}\n${weightText(m.getmWeight())}"
            4 -> "${m.getmTemperatureLatestDate() ?: "-"}\n${temperatureText(m.getmTemperature())}"
            else -> if (mDeviceType == "device_type.pvt") "${resources.getString(R.string.v2_de_pvt_last_pill_intake)}\n${m.getmTakenLatestDate() ?: "-"}"
                    else "${m.getmBg_Data() ?: "-"}\n${m.getmGlucose() ?: "-"}"
        }
    }

    /**
     * Takes a kilogram string. It converts to pounds only when the global weight format is
     * WEIGHT_UNIT_LB, and a null or empty value gives "-".
     */
    private fun weightText(kg: String?): String {
        if (kg.isNullOrEmpty()) return "-"
        return if (GlobalInfo.sWeightFormat == WEIGHT_UNIT_LB)
            "${ThermostatController.convertKGtoLB(kg)} ${resources.getString(R.string.v2_de_weight_lb)}"
        else "$kg ${resources.getString(R.string.v2_de_weight_kg)}"
    }

    /**
     * Takes a Celsius string. For TEMPERATURE_UNIT_F it converts, then formats through
     * mTemperatureFormatter; otherwise the value is shown as given.
     */
    private fun temperatureText(c: String?): String {
        if (c.isNullOrEmpty()) return "-"
        return if (GlobalInfo.sTempertureFormat == TEMPERATURE_UNIT_F)
            "${mTemperatureFormatter.getFormattedValue(ThermostatController.converCtoFregular(c).toFloat())} ${resources.getString(R.string.v2_degree_f)}"
        else "$c ${resources.getString(R.string.v2_degree_c)}"
    }

    /**
     * Back and a touch outside both close the dialog, and it is recorded in the inherited mDialogs
     * list before it is shown.
     */
    private fun showDialog(message: String, listener: DialogInterface.OnClickListener) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.v2_ok, listener)
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        mDialogs.add(dialog)
        dialog.show()
    }

    /**
     * Sends area, zone and the current user index with the token. Success goes to
     * HistoryResponseListener; failure goes to HistoryErrorListener.
     */
    private fun doGetHistory() {
        val params = JSONObject()
        params.put("area", mDeviceArea)
        params.put("zone", mDeviceZone)
        params.put("user", mUser.user_id)
        sendRESTCommand(HomePortalCommands.MEDICAL_GET_HISTORY,
                GlobalInfo.sToken,
                params,
                HistoryResponseListener(this, true),
                HistoryErrorListener(this, true, HomePortalCommands.MEDICAL_GET_HISTORY), true, null)
    }

    internal fun parseHistory(jsonData: JSONArray) {
        // The pattern takes millisecond timestamps with a literal Z. Setting UTC is what keeps
        // them from being read as local time.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
        // Each reply replaces the points instead of adding to them.
        mHistory.clear()
        for (i in 0 until jsonData.length()) {
            val m = Measurement(jsonData.getJSONObject(i), mDeviceType)
            val (date, value) = when (kindIndex()) {
                1 -> Pair(m.getmBp_Data(), "${m.getmSystolic()} / ${m.getmDiastolic()} / ${m.getmPulse()}")
                3 -> Pair(m.getmWeightLatestDate(), weightText(m.getmWeight()))
                4 -> Pair(m.getmTemperatureLatestDate(), temperatureText(m.getmTemperature()))
                else -> if (mDeviceType == "device_type.pvt") Pair(m.getmTakenLatestDate(), "")
                        else Pair(m.getmBg_Data(), m.getmGlucose() ?: "-")
            }
            try {
                // toMinutes truncates, so 119,999 ms gives 1 minute. A null date becomes "", which
                // fails to parse, so that record is logged and skipped.
                val minutes = TimeUnit.MILLISECONDS.toMinutes(inputFormat.parse(date ?: "").time).toFloat()
                mHistory.add(Pair(minutes, value))
            } catch (e: ParseException) {
                Helper.logExecptionStackTrace(e)
            }
        }
        // Points are listed in the server's order, one "label  value" line each.
        mHistoryTextView.text = mHistory.joinToString("\n") { "${mXFormatter.getFormattedValue(it.first)}  ${it.second}" }
        // Covers both an empty array and one where no date parsed.
        if (mHistory.isEmpty()) {
            showNoRecordDialog()
        }
    }

    internal fun showNoRecordDialog() {
        // The text is set too, so a later chart tap shows the same no-record message.
        mHistoryTextView.text = resources.getString(R.string.v2_mg_no_record)
        val listener = when (kindIndex()) {
            1 -> HCDeviceDetailFragmentOnCreateViewClosure18x1
            2 -> HCDeviceDetailFragmentOnCreateViewClosure18x2
            3 -> HCDeviceDetailFragmentOnCreateViewClosure18x3
            else -> HCDeviceDetailFragmentOnCreateViewClosure18x4
        }
        showDialog(resources.getString(R.string.v2_mg_no_record), listener)
    }

    /**
     * A nested class with no reference to an outer instance. It reaches the fragment only through
     * referencedFragment, which it casts.
     */
    private class HistoryResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as HCDeviceDetailFragment
            // History is parsed only when the response check passes and a "data" array is present.
            // Anything else shows the no-record dialog.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject) && responseJsonObject.has("data")) {
                fragment.parseHistory(responseJsonObject.getJSONArray("data"))
            } else {
                fragment.showNoRecordDialog()
            }
        }
    }

    private class HistoryErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    companion object {
        /**
         * Compared with GlobalInfo.sWeightFormat; any other value means kilograms.
         */
        const val WEIGHT_UNIT_LB = "lb"
        const val TEMPERATURE_UNIT_F = "F"
        /**
         * The key the picked user index is read from in the result intent.
         */
        const val SELECT_USER_EXTRA = "select_user_extra"
        private const val SELECT_USER_REQUEST = 1

        /**
         * The fields are set directly so the instance works at once. The same values go into the
         * arguments for when it is recreated.
         */
        fun newInstance(area: String, zone: String): HCDeviceDetailFragment {
            return HCDeviceDetailFragment().apply {
                mDeviceArea = area
                mDeviceZone = zone
                arguments = Bundle().apply { putString("device_area", area); putString("device_zone", zone) }
            }
        }
    }
}
