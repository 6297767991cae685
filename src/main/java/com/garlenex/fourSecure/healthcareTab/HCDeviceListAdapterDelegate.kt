/*
 * Binds the rows of a healthcare device list. It inflates a medical row layout and, for each
 * Medical item, decides which blocks of the row are visible, then fills in the name, battery and
 * connection state, and the latest readings for one health user. The adapter calls
 * onCreateViewHolder and then onBindViewHolder for each row. Binding goes through setDeviceName,
 * which reads a HealthUser record (creating it if missing), BRPD binding data from its database,
 * connection flags from shared preferences, and fault flags from DevicesCenter. Types matched by
 * isBRPDDevice get a compact block with Bluetooth state and ignore taps; all other types open a
 * detail activity when tapped.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.content.SharedPreferences
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Medical
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class HCDeviceListAdapterDelegate(private val mCommandFragment: PollingCommandFragment,
                                  private val mAdapter: RecyclerView.Adapter<*>) {
    /**
     * Health-user store, built once in init from the fragment's context; getUserData reads it and
     * adds records to it.
     */
    private lateinit var mUserDB: HealthUsersDatabaseHandler
    /**
     * Name of the private preferences file that maps a bound device's mac to a Boolean connected
     * flag.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    init {
        mUserDB = HealthUsersDatabaseHandler(mCommandFragment.context)
    }

    fun onCreateViewHolder(parent: ViewGroup): HCDeviceListRowViewHolder {
        // Inflates with attachToRoot false, so the RecyclerView adds the row itself.
        val v = LayoutInflater.from(mCommandFragment.context).inflate(R.layout.device_list_row_medical, parent, false)
        return HCDeviceListRowViewHolder(v)
    }

    /**
     * Fills a recycled holder for one Medical item and replaces its click listener, so a listener
     * set for a previous item does not stay on the row.
     */
    fun onBindViewHolder(holder: HCDeviceListRowViewHolder, medical: Medical) {
        // Device Type icon
        setDeviceName(holder, medical)

        holder.mRootView.setOnClickListener {
            // Rows of brpd/wtr type ignore taps; other types open the detail screen for their area
            // and zone.
            if(!isBRPDDevice(medical.type)) {
                mCommandFragment.startNewActivity(false, HCDeviceDetailActivity.newIntent(mCommandFragment.context, medical.area, medical.zone))
            }
        }
    }

    private fun setDeviceDetailView(holder: HCDeviceListRowViewHolder, medical: Medical) {
    }

    private fun setDeviceName(holder: HCDeviceListRowViewHolder, medical: Medical) {
        val area = medical.area
        val zone = medical.zone

        // Looked up on every bind; for an area/zone without a record, this call also inserts a new
        // default user into the database.
        var user_data = getUserData(area, zone)

        holder.mIcon.visibility = View.VISIBLE

        val device = medical.type
        val resID = UIHelper.mapDeviceTypeToDeviceIconResourceID(device)
        holder.mIcon.setImageResource(resID)
        // Reset before branching because the holder may be recycled from a low-battery row; only
        // the branches below turn it back on.
        holder.mLowBatteryImage.visibility = View.GONE
        if(isBRPDDevice(device)) {
            holder.mUpperBlock.visibility = View.GONE
            holder.mBRPDBlock.visibility = View.VISIBLE

            holder.mBPBlock.visibility = View.GONE
            holder.mBGBlock.visibility = View.GONE

            if(!medical.name.isNullOrEmpty()){
                holder.mBRPDNameTextView.text = medical.name
            } else {
                // Without a name, the row falls back to the localized "zone" label followed by the
                // zone, e.g. "Zone 3".
                holder.mBRPDNameTextView.text = "${UIHelper.getResString(R.string.v2_zone)} ${medical.zone}"
            }
            holder.mBRPDAreaTextView.text = "${UIHelper.getResString(R.string.v2_area)} ${medical.area} / ${UIHelper.mapTypeToReadableTypeNameByType(device)}"
            val mac = GlobalInfo.sMacID
            val user_id = GlobalInfo.sUserID
            var brpd_db = BRPDDatabaseHandler(mCommandFragment.context)
            // Binding is looked up by the global mac, the global user id and the device sid; a
            // null result goes to the run block below.
            val brpd_bind_info: BRPDBindData? = brpd_db.getBindByDeviceID(mac, user_id, medical.sid)
            brpd_bind_info?.let {
                // lowB is treated as a flag: 0 hides the icon and any other value shows it.
                if(brpd_bind_info.lowB == 0) {
                    holder.mLowBatteryImage.visibility = View.GONE
                } else {
                    holder.mLowBatteryImage.visibility = View.VISIBLE
                }

                // requireActivity throws if the fragment is not attached, so binding must happen
                // while the fragment has an activity.
                val prefs: SharedPreferences? = mCommandFragment.requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

                // A mac that was never stored reads as false, so the row shows the disconnected
                // icon.
                var isConnected: Boolean = prefs?.getBoolean(brpd_bind_info.mac, false) ?: false
                if(!isConnected) {
                    holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
                } else {
                    holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_connected)
                }
            } ?: run {
                // With no binding record, the row shows disconnected and the low-battery icon
                // stays hidden from the reset above.
                holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            }
        } else {
            // These three types hide the user block and separator, and take their low-battery
            // state from DevicesCenter rather than from the BRPD database.
            if(medical.type == "device_type.weight_scale" || medical.type == "device_type.ear_thermometer" || medical.type == "device_type.pvt"){
                holder.mUpperBlock.visibility = View.VISIBLE
                holder.mInrowSeparator.visibility = View.GONE
                holder.mBPBlock.visibility = View.GONE
                holder.mBRPDBlock.visibility = View.GONE
                holder.mUserBlock.visibility = View.GONE
                val device: Device? = DevicesCenter.getInstace().getDeviceByAreaZone(medical.area, medical.zone)
                device?.let {
                    val fault_status_list = device.statusFault
                    // Keeps only low-battery entries; one or more of them shows the icon, and the
                    // loop variable is not used.
                    val fault_filter = fault_status_list.filter { it -> it == "device_status.low_battery" }
                    for(fault in fault_filter) {
                        holder.mLowBatteryImage.visibility = View.VISIBLE
                    }
                }
            } else {
                // Other medical types show the user block and separator; their low-battery icon
                // stays hidden.
                holder.mUpperBlock.visibility = View.VISIBLE
                holder.mBRPDBlock.visibility = View.GONE
                holder.mInrowSeparator.visibility = View.VISIBLE
                holder.mUserBlock.visibility = View.VISIBLE
            }
            // Made visible on every pass because the pvt branch hides it and a recycled row would
            // otherwise keep it hidden.
            holder.mBgUnitTextView.visibility = View.VISIBLE
            // bgpm matches both isBPDevice and isBGDevice, so such a row shows both the BP and BG
            // blocks.
            if(isBPDevice(device)) {
                holder.mBPBlock.visibility = View.VISIBLE
            } else {
                holder.mBPBlock.visibility = View.GONE
            }
            // The BG block is reused to show weight, temperature and pill intake for the three
            // other types.
            if(isBGDevice(device) || medical.type == "device_type.weight_scale" || medical.type == "device_type.ear_thermometer" || medical.type == "device_type.pvt") {
                holder.mBGBlock.visibility = View.VISIBLE
            } else {
                holder.mBGBlock.visibility = View.GONE
            }
            if(!medical.name.isNullOrEmpty()){
                holder.mNameTextView.text = medical.name
            } else {
                holder.mNameTextView.text = UIHelper.mapTypeToReadableTypeNameByType(device)
            }
            // The user id string is used as an index into the measurement list. For example, with
            // 2 measurements, user "1" reads the second entry, while user "2" falls to the
            // placeholder branch at the end.
            if (medical.getmMeasurements().size > user_data.user_id.toInt()){
                val measument = medical.getmMeasurements()[user_data.user_id.toInt()]
                val user_name = measument.getmName()

                // Parses timestamps with milliseconds and a literal Z, read as UTC; the output
                // formats use the device's default time zone, so the shown times are local.
                val stripped_input_format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                stripped_input_format.timeZone = TimeZone.getTimeZone("UTC")
                var stripped_output_format = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                val stripped_time_output_format = SimpleDateFormat("HH:mm", Locale.getDefault())

                // 0, 1 and 2 select year-first, day-first and month-first dates; any other value
                // keeps the year-first format set above.
                when(GlobalInfo.sUserInfo.mDateFormat){
                    0 -> stripped_output_format = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    1 -> stripped_output_format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    2 -> stripped_output_format = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
                }

                if(!user_name.isNullOrEmpty()){
                    holder.mAreaTypeTextView.text = user_name
                } else {
                    // Without a stored name, users are numbered from 1, so user id "0" is shown as
                    // "User 1".
                    holder.mAreaTypeTextView.text = "${mCommandFragment.resources.getString(R.string.v2_user)} ${(user_data.user_id.toInt()+1).toString()}"
                }

                var bp_data = measument.getmBp_Data()
                if(!bp_data.isNullOrEmpty()) {
                    try {
                        // Date1 gets the date part and Date2 the time part of the same instant.
                        var bp_date = stripped_input_format.parse(bp_data)
                        holder.mBpDate1TextView.text = stripped_output_format.format(bp_date)
                        holder.mBpDate2TextView.text = stripped_time_output_format.format(bp_date)
                    } catch (e: ParseException) {
                        // An unparsable timestamp is shown as the current time, not as a dash.
                        var bp_date = Calendar.getInstance().time
                        holder.mBpDate1TextView.text = stripped_output_format.format(bp_date)
                        holder.mBpDate2TextView.text = stripped_time_output_format.format(bp_date)
                    }
                } else {
                    // An absent timestamp shows "-" for the date and leaves the time empty.
                    holder.mBpDate1TextView.text = "-"
                    holder.mBpDate2TextView.text = ""
                }
                // bp_data is reused for the systolic, diastolic and pulse strings; each shows "-"
                // when null or empty.
                bp_data = measument.getmSystolic()
                if(!bp_data.isNullOrEmpty()) {
                    holder.mBPSysTextView.text = bp_data
                } else {
                    holder.mBPSysTextView.text = "-"
                }

                bp_data = measument.getmDiastolic()
                if(!bp_data.isNullOrEmpty()) {
                    holder.mBpDiaTextView.text = bp_data
                } else {
                    holder.mBpDiaTextView.text = "-"
                }

                bp_data = measument.getmPulse()
                if(!bp_data.isNullOrEmpty()) {
                    holder.mBpPulseTextView.text = bp_data
                } else {
                    holder.mBpPulseTextView.text = "-"
                }

                var bg_data = measument.getmBg_Data()
                if(!bg_data.isNullOrEmpty()) {
                    try {
                        var bg_date = stripped_input_format.parse(bg_data)
                        holder.mBgDate1TextView.text = stripped_output_format.format(bg_date)
                        holder.mBgDate2TextView.text =  stripped_time_output_format.format(bg_date)
                    } catch (e: ParseException) {
                        val bg_date = Calendar.getInstance().time
                        holder.mBgDate1TextView.text = stripped_output_format.format(bg_date)
                        holder.mBgDate2TextView.text =  stripped_time_output_format.format(bg_date)
                    }
                } else {
                    holder.mBgDate1TextView.text = "-"
                    holder.mBgDate2TextView.text = ""
                }
                bg_data = measument.getmGlucose()
                if(!bg_data.isNullOrEmpty()) {
                    holder.mBgGlucoseTextView.text = bg_data
                } else {
                    holder.mBgGlucoseTextView.text = "-"
                }
                // Glucose unit is set first; the weight and thermometer branches below overwrite
                // it, and the pvt branch hides it.
                holder.mBgUnitTextView.text = mCommandFragment.resources.getString(R.string.v2_de_glucose_unit)

                // For weight scales, the glucose value and dates written above are replaced with
                // the weight and its latest date.
                if(medical.type == "device_type.weight_scale") {
                    var weight = measument.getmWeight()
                    val wt_data = measument.getmWeightLatestDate()

                    var unit = mCommandFragment.resources.getString(R.string.v2_de_weight_kg)

                    // The stored weight is treated as kilograms and converted only when the global
                    // weight format is pounds. The result is then stringified, so the empty check
                    // below applies to the converted text.
                    if(GlobalInfo.sWeightFormat == HCDeviceDetailFragment.WEIGHT_UNIT_LB) {
                        unit =  mCommandFragment.resources.getString(R.string.v2_de_weight_lb)

                        weight = ThermostatController.convertKGtoLB(weight).toString()
                    }
                    holder.mBgUnitTextView.text = unit

                    if(!wt_data.isNullOrEmpty()) {
                        try {
                            var wt_date = stripped_input_format.parse(wt_data)
                            holder.mBgDate1TextView.text = stripped_output_format.format(wt_date)
                            holder.mBgDate2TextView.text =  stripped_time_output_format.format(wt_date)
                        } catch (e: ParseException) {
                            val wt_date = Calendar.getInstance().time
                            holder.mBgDate1TextView.text = stripped_output_format.format(wt_date)
                            holder.mBgDate2TextView.text =  stripped_time_output_format.format(wt_date)
                        }
                    } else {
                        holder.mBgDate1TextView.text = "-"
                        holder.mBgDate2TextView.text = ""
                    }

                    if(!weight.isNullOrEmpty()) {
                        holder.mBgGlucoseTextView.text = weight
                    } else {
                        holder.mBgGlucoseTextView.text = "-"
                    }
                }

                // For ear thermometers, the glucose fields are replaced with the temperature and
                // its date. Celsius is the stored unit, and it is converted only when the global
                // format is Fahrenheit.
                if(medical.type == "device_type.ear_thermometer") {
                    var temp = measument.getmTemperature()
                    val tp_data = measument.getmTemperatureLatestDate()
                    var unit = mCommandFragment.resources.getString(R.string.v2_degree_c)

                    if(GlobalInfo.sTempertureFormat == HCDeviceDetailFragment.TEMPERATURE_UNIT_F) {
                        unit =  mCommandFragment.resources.getString(R.string.v2_degree_f)

                        temp = ThermostatController.converCtoFregular(temp).toString()
                    }
                    holder.mBgUnitTextView.text = unit

                    if(!tp_data.isNullOrEmpty()) {
                        try {
                            var tp_date = stripped_input_format.parse(tp_data)
                            holder.mBgDate1TextView.text = stripped_output_format.format(tp_date)
                            holder.mBgDate2TextView.text =  stripped_time_output_format.format(tp_date)
                        } catch (e: ParseException) {
                            val tp_date = Calendar.getInstance().time
                            holder.mBgDate1TextView.text = stripped_output_format.format(tp_date)
                            holder.mBgDate2TextView.text =  stripped_time_output_format.format(tp_date)
                        }
                    } else {
                        holder.mBgDate1TextView.text = "-"
                        holder.mBgDate2TextView.text = ""
                    }

                    if(!temp.isNullOrEmpty()) {
                        holder.mBgGlucoseTextView.text = temp
                    } else {
                        holder.mBgGlucoseTextView.text = "-"
                    }
                }

                // For pvt devices the value field holds a fixed "last pill intake" label, the unit
                // is hidden, and the date fields show when the pill was last taken.
                if(medical.type == "device_type.pvt") {
                    val take_data = measument.getmTakenLatestDate()
                    holder.mBgUnitTextView.visibility = View.GONE
                    holder.mBgGlucoseTextView.text = mCommandFragment.resources.getString(R.string.v2_de_pvt_last_pill_intake)
                    if(!take_data.isNullOrEmpty()){
                        try {
                            val take_date = stripped_input_format.parse(take_data)
                            holder.mBgDate1TextView.text = stripped_output_format.format(take_date)
                            holder.mBgDate2TextView.text = stripped_time_output_format.format(take_date)
                        } catch (e: java.text.ParseException) {
                            val take_date = Calendar.getInstance().time
                            holder.mBgDate1TextView.text = stripped_output_format.format(take_date)
                            holder.mBgDate2TextView.text = stripped_time_output_format.format(take_date)
                        }
                    } else {
                        holder.mBgDate1TextView.text = "-"
                        holder.mBgDate2TextView.text = ""
                    }
                }
            } else {
                // No measurement exists for this user index, so all reading fields are reset to
                // placeholders. This stops values from a recycled row from remaining.
                holder.mAreaTypeTextView.text = "${mCommandFragment.resources.getString(R.string.v2_user)} ${(user_data.user_id.toInt()+1).toString()}"

                holder.mBpDate1TextView.text = "-"
                holder.mBpDate2TextView.text = ""
                holder.mBPSysTextView.text = "-"
                holder.mBpDiaTextView.text = "-"
                holder.mBpPulseTextView.text = "-"

                holder.mBgDate1TextView.text = "-"
                holder.mBgDate2TextView.text = ""
                holder.mBgGlucoseTextView.text = "-"
            }
        }
    }
    /**
     * Gets the health user for this controller mac and area/zone, inserting a default HealthUser
     * on first use so later binds find it.
     */
    private fun getUserData(area: String, zone: String): HealthUser {
        val mac = GlobalInfo.sMacID
        var user_data = mUserDB.getUser(mac, area, zone)

        if(user_data == null) {
            user_data = HealthUser(mac, area, zone)
            mUserDB.addUser(user_data)
        }
        return user_data
    }
    /**
     * Compares case-insensitively; "device_type.BPM" also matches.
     */
    private fun isBPDevice(type: String): Boolean {
        return (type.compareTo("device_type.bpm", true) == 0 || type.compareTo("device_type.bgpm", true) == 0)
    }
    /**
     * bgm and bgpm count as glucose devices; bgpm is also counted by isBPDevice.
     */
    private fun isBGDevice(type: String): Boolean {
        return (type.compareTo("device_type.bgm", true) == 0 || type.compareTo("device_type.bgpm", true) == 0)
    }
    /**
     * Both brpd and wtr types are handled as BRPD rows: they have the compact block, a Bluetooth
     * state icon and no tap action.
     */
    private fun isBRPDDevice(type: String): Boolean {
        return (type.compareTo("device_type.brpd", true) == 0 || type.compareTo("device_type.wtr", true) == 0)
    }
}
