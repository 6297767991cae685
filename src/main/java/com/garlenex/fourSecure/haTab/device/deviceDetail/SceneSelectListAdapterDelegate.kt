/*
 * Drives the rows of a scene-selection list: it inflates and binds each row, remembers which row
 * the user tapped, and on a new choice sends a WSS set command followed by a panel device put.
 * Rows come from onCreateViewHolder and onBindViewHolder, and a tap calls notifyDataSetChanged on
 * the adapter given in the constructor, so every row rebinds its radio button from lastPosCheck. A
 * successful set request calls putDevice, and a successful put passes the scene number to the
 * hosting SceneSelectFragment. A timeout in either request shows a dismissable dialog that is
 * added to the fragment's mDialogs.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.haTab.scene.SceneSelectFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.WssSelect
import android.support.v7.app.AlertDialog
import org.json.JSONException
import org.json.JSONObject

class SceneSelectListAdapterDelegate(val mFragment: CommandFragment, private val mDeviceData: WssSelect, private val mAdapter: RecyclerView.Adapter<*>) {
    /**
     * Adapter position of the row the user last tapped, or -1 while nothing has been tapped;
     * setLastSetting relies on -1 to decide whether the device's current scene still gets the
     * check.
     */
    private var lastPosCheck = -1

    fun onCreateViewHolder(parent: ViewGroup): SceneSelectListRowViewHolder {
        val context = mFragment.context
        val layoutInflater = LayoutInflater.from(context)

        val view = layoutInflater.inflate(R.layout.scene_select_list_row, parent, false)
        return SceneSelectListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: SceneSelectListRowViewHolder, scene: Scene) {
        // An empty scene name shows the not-assigned text at position 0 and the generic scene name
        // text at any other position.
        holder.mNameTextView.text = if (scene.mName!= "" ) scene.mName else if (holder.adapterPosition == 0) mFragment.getString(R.string.v2_de_wss_not_assigned) else mFragment.getString(R.string.v2_ha_scene_name)

        holder.mRoot.setOnClickListener{
            // Tapping the scene whose name equals the device's current scene sends no request and
            // leaves the selection unchanged.
            if (scene.mName != mDeviceData.mScene) {
                doUpdateWss(scene.mNo)
                // The selection moves at once, before the server answers, and notifyDataSetChanged
                // rebinds every row so the old radio button clears.
                lastPosCheck = holder.adapterPosition
                mAdapter.notifyDataSetChanged()
            }
        }

        // Set on every bind because holders are recycled, so only the row at lastPosCheck ends up
        // checked.
        holder.mRadioButton.isChecked = (lastPosCheck == holder.adapterPosition)
    }

    /**
     * Checks the row for the device's current scene only while no row has been tapped; other rows
     * are left untouched.
     */
    fun setLastSetting(holder: SceneSelectListRowViewHolder, scene: Scene) {
        if (scene.mName == mDeviceData.mScene) {
            holder.mRadioButton.isChecked = (lastPosCheck == -1)
        }
    }


    fun getLastCheck(): Int {
        return lastPosCheck
    }



    fun uncheckRadioButton(holder: SceneSelectListRowViewHolder) {
        holder.mRadioButton.isChecked = false
    }

    /**
     * Builds the set request for the button slot in mDeviceData.mNo, and on success chains into
     * putDevice with the same converted number.
     */
    private fun doUpdateWss(sceneNumber: String) {
        var instace = DevicesCenter.getInstace()
        var mDevice = instace.getDeviceBySID(mDeviceData.mDeviceID)

        val params = JSONObject()
        // For example, "9903" becomes "3"; a non-numeric string makes toInt throw
        // NumberFormatException.
        var sceneNo = (sceneNumber.toInt() - 9900).toString()

        try {
            params.put("area", mDevice!!.area)
            params.put("zone", mDevice!!.zone)
            params.put("device_sid", mDevice!!.sid)

            // An mNo outside 1 to 4 adds no button key, so only area, zone and device_sid are
            // sent.
            when (mDeviceData.mNo) {
                1 -> params.put("sresp_button_1", sceneNo)
                2 -> params.put("sresp_button_2", sceneNo)
                3 -> params.put("sresp_button_3", sceneNo)
                4 -> params.put("sresp_button_4", sceneNo)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        val showProgressDialog = true
        mFragment.sendRESTCommand(
                HomePortalCommands.DEVICE_WSS_SET,
                GlobalInfo.sToken,
                params,
                object : VolleyResponseListener(mFragment, showProgressDialog) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        // The put is sent only when the response check returns true.
                        if (result == true ){
                            putDevice( sceneNo )
                        }
                    }
                },
                object : VolleyErrorListener(mFragment, showProgressDialog, HomePortalCommands.DEVICE_WSS_SET) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val cause = volleyError.toString()

                        // Only a Volley TimeoutError, matched by its toString text, gets a dialog
                        // here; other errors get no handling in this override.
                        if (cause.toString() == "com.android.volley.TimeoutError") {
                            val builder = AlertDialog.Builder(referencedFragment.context)
                            builder.setMessage(R.string.v2_mg_action_timeout)
                            builder.setPositiveButton(R.string.v2_ok) { dialog, id ->
                            }
                            builder.setOnCancelListener{
                            }
                            val dialog = builder.create()
                            dialog.setCancelable(true)
                            dialog.setCanceledOnTouchOutside(true)
                            referencedFragment.mDialogs.add(dialog)
                            dialog.show()
                        }
                    }
                },
                showProgressDialog,
                null)
    }

    /**
     * Sends an empty params object, and its success path casts mFragment to SceneSelectFragment,
     * so it needs that fragment type as host.
     */
    internal fun putDevice(sceneNo: String) {
        val showProgressDialog = true
        val params = JSONObject()

        mFragment.sendRESTCommand(
                HomePortalCommands.PANEL_DEVICE_PUT,
                GlobalInfo.sToken,
                params,
                object : VolleyResponseListener(mFragment, showProgressDialog) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val result = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        if (result == true) {
                            (mFragment as SceneSelectFragment).finishActivity( sceneNo )
                        }
                    }
                },
                object : VolleyErrorListener(mFragment, showProgressDialog, HomePortalCommands.PANEL_DEVICE_PUT) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val cause = volleyError.toString()

                        // Same timeout dialog handling as in doUpdateWss, here for the put
                        // request.
                        if (cause.toString() == "com.android.volley.TimeoutError") {
                            val builder = AlertDialog.Builder(referencedFragment.context)
                            builder.setMessage(R.string.v2_mg_action_timeout)
                            builder.setPositiveButton(R.string.v2_ok) { dialog, id ->
                            }
                            builder.setOnCancelListener{
                            }
                            val dialog = builder.create()
                            dialog.setCancelable(true)
                            dialog.setCanceledOnTouchOutside(true)
                            referencedFragment.mDialogs.add(dialog)
                            dialog.show()
                        }
                    }
                },
                showProgressDialog,
                null)
    }

}
