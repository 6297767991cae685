/*
 * Lets the user bind an RF zone id to the device whose mac and name the fragment holds. The screen
 * lists devices from DevicesCenter that match BRPDPredicate, with rows filled by
 * bindDeviceListAdapterDelegate, and an add icon opens a dialog for typing an RF id. A valid id is
 * posted to the home portal using the token in GlobalInfo. On success, a bind record keyed by the
 * panel mac and user id from GlobalInfo is written through BRPDDatabaseHandler and the hosting
 * activity is finished. Any failure ends in an "unsuccessful" dialog.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class BindingFragment : PollingCommandFragment() {

    private lateinit var mRecycler: RecyclerView
    private lateinit var mAddIcon : ImageView
    private lateinit var mAdapter: bindDeviceListAdapter

    /**
     * Mac and name of the device being bound; both are copied into every bind record this fragment
     * writes, so they must be set before a bind completes.
     */
    var mDeviceMac : String = ""
    var mDeviceName : String = ""


    companion object {
        /**
         * Sets the device fields directly on the new instance rather than through an arguments
         * bundle.
         */
        fun newInstance(mac: String, name : String): BindingFragment = BindingFragment().apply {
            this.mDeviceMac = mac
            this.mDeviceName = name
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_brpd_binding, container, false)
        // Only devices accepted by BRPDPredicate are listed, and the list is handed to the adapter
        // once, with no refresh here.
        val deviceList = DevicesCenter.getInstace().getDevices(DevicesCenter.BRPDPredicate)
        mAdapter = bindDeviceListAdapter(deviceList, this)
        mRecycler = v.findViewById(R.id.recycler_view)
        mRecycler.layoutManager = LinearLayoutManager(activity as Context)
        mRecycler.adapter = mAdapter


        mAddIcon = v.findViewById(R.id.binding_other)
        mAddIcon.setOnClickListener{
            showEnterNameDialog()
        }

        return v
    }

    /**
     * Builds the RF id entry dialog; validation, the network call and result handling all run
     * inside the OK button callback.
     */
    fun showEnterNameDialog(){
        val builder = android.support.v7.app.AlertDialog.Builder(context)

        val alertContentView = getLayoutInflater(null).inflate(R.layout.dialog_binding_add, null)
        val deviceIDEditText = alertContentView.findViewById<EditText>(R.id.device_id_edit_text)

        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            val deviceID = deviceIDEditText.text.toString()

            // An empty id and an id of the wrong length get the same unsuccessful dialog, and the
            // return leaves the callback without sending anything.
            if(deviceID.length==0)
            {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title)

                val msg = getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful)
                builder.setMessage(msg)

                builder.setPositiveButton(getString(R.string.v2_ok), null)

                builder.show()
                return@setPositiveButton
            }

            // Only ids of exactly 10 or 14 characters are sent, which also guarantees the
            // substring below has seven characters to take.
            if(deviceID.length!=10 &&
               deviceID.length!=14 )
            {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title)

                val msg = getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful)
                builder.setMessage(msg)

                builder.setPositiveButton(getString(R.string.v2_ok), null)

                builder.show()
                return@setPositiveButton
            }

            // The request body carries the id exactly as entered under rf_id; a JSONException from
            // put is only logged and the request still goes out.
            val params = JSONObject()
            try{
                params.put("rf_id", deviceID)
            }catch(e : JSONException){
                Helper.logExecptionStackTrace(e)
            }

            var showProgressDialog = true
            // Stored device id is built from the first seven characters of the entered RF id
            var device_id = "RD:"+deviceID.substring(0,7).lowercase()+"0"

            sendRESTCommand(HomePortalCommands.BPDR_BIND_RF_POST, GlobalInfo.sToken, params, object: VolleyResponseListener(this, showProgressDialog) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    val fragment = referencedFragment as BindingFragment

                    val panelMac =  GlobalInfo.sMacID
                    val userID = GlobalInfo.sUserID
                    // The record holds the panel mac and user id from GlobalInfo, this fragment's
                    // device mac and name, the derived id and a trailing 0, the same fields Bind
                    // uses.
                    val bindData = BRPDBindData(panelMac, userID, mDeviceMac, mDeviceName,
                            device_id, 0)
                    val bindDB = BRPDDatabaseHandler(context)
                    bindDB.addBind(bindData)
                    requireActivity().finish()

                }
            }, object: VolleyErrorListener(this@BindingFragment, showProgressDialog, HomePortalCommands.BPDR_BIND_RF_POST) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    val fragment = referencedFragment as BindingFragment

                    // With no network response, such as a timeout or lost connection, body parsing
                    // is skipped and only the dialog below is shown.
                    val response : NetworkResponse? = volleyError.networkResponse
                    if (response != null) {
                        val statuscode = response.statusCode
                        val message = volleyError.message
                        // Responses below 500 with a body are parsed as a JSON map; if it has a
                        // "code" key, its "message" is shown as a toast. Any parse or cast failure
                        // is caught and only printed.
                        if (response.data != null && statuscode < 500) {
                            try {
                                val body: String = String(volleyError.networkResponse.data, Charsets.UTF_8)
                                LogUtils.d("demo.homeapp", "[CommandFragment][sendCommand] body = $body")

                                val bodyMap:Map<*,*>? = Gson().fromJson(body, Map::class.java)
                                if (bodyMap != null) {
                                    LogUtils.d("demo.homeapp", "[CommandFragment][sendCommand] body json = $bodyMap")
                                    if (bodyMap.containsKey("code")) {
                                        //Get code and message from body
                                        val code: String = bodyMap["code"] as String
                                        val bodymessage: String = bodyMap["message"] as String
                                        UIHelper.showToast(bodymessage)
                                    }
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // Status 500 and above, or a response without data, goes to the shared
                            // status-code handler instead.
                            VolleyErrorListener.handleHTTPErrorCode(statuscode)
                        }
                    }
                    // Reached on every error path, so the unsuccessful dialog appears even after a
                    // toast or the shared handler has run.
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful_title)

                    val msg = getString(R.string.v2_mg_brpd_rf_zone_binding_unsuccessful)
                    builder.setMessage(msg)

                    builder.setPositiveButton(getString(R.string.v2_ok), null)
                    builder.show()
                }
            },
                    true, null)

        }

        builder.setNegativeButton(getString(R.string.v2_cancel), null)

        builder.setView(alertContentView)
        val dialog = builder.create()
        // Tapping outside or pressing back dismisses the dialog with nothing sent.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Writes the same bind record as the success path of showEnterNameDialog for the given device
     * id, then finishes the activity.
     */
    fun Bind(device_id : String )
    {
        val panelMac =  GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        val bindData = BRPDBindData(panelMac, userID, mDeviceMac, mDeviceName,
                device_id, 0)
        val bindDB = BRPDDatabaseHandler(context)
        bindDB.addBind(bindData)
        requireActivity().finish()
    }

    /**
     * Adapter over the filtered device list; view creation and row binding are passed to
     * bindDeviceListAdapterDelegate, which receives this fragment and adapter.
     */
    private class bindDeviceListAdapter(private val mDevices: ArrayList<Device>, private val mFragment: BindingFragment) :
            RecyclerView.Adapter<bindDeviceListRowViewHolder>() {
        private val mDelegate: bindDeviceListAdapterDelegate

        init {
            mDelegate = bindDeviceListAdapterDelegate(mFragment, this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): bindDeviceListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: bindDeviceListRowViewHolder, position: Int) {
            val device = mDevices.get(position)
            mDelegate.onBindViewHolder(holder, device)
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }
    }

}
