/*
 * Shows and edits one geofence trigger, either entering or exiting, chosen by the fragment's tag,
 * and syncs it with the panel over REST. onCreateView inflates the layout, wires the enable switch
 * and the exit arm-alert checkbox, and starts a GEOFENCING_GET, while each onResume asks
 * ScenesCenter for scenes and rebuilds the scene list once they arrive. Every user edit first
 * updates the shared mGeofenceSettingData, then posts only the fields the request type covers. A
 * successful post hands that data to MainActivity.addGeofencesHandler. Clicks that arrive before
 * mGeofenceSettingData exists are undone rather than sent.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MainActivity
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

import org.json.JSONObject

class GeoFencingFragment : PollingCommandFragment() {
    companion object {
        const val TOGGLE_GEO_ENABLE = "1"
        const val TOGGLE_GEO_DISABLE = "0"

        fun newInstance(): GeoFencingFragment {
            return GeoFencingFragment()
        }
    }


    /**
     * Created in initRecyclerView when scene data arrives, so it may not exist yet when
     * updateTriggerRuleView runs; that method checks isInitialized before touching the adapter.
     */
    private lateinit var mSceneRecyclerView: RecyclerView
    private lateinit var mScenes: ArrayList<Scene>
    private lateinit var mSceneListAdapter: GeoSceneListAdapter

    internal lateinit var enableToggle: SwitchCompat
    internal lateinit var mApplySceneBlock: RelativeLayout
    internal lateinit var mNotificationBlock: RelativeLayout
    internal lateinit var mExitArmAlertCheckBox: CheckBox
    private lateinit var mGeoNoSceneBlock: RelativeLayout

    // Trigger Rule check setting
    private lateinit var enter_button: View
    private lateinit var exit_button: View
    private lateinit var both_button: View

    private lateinit var enter_check: ImageView
    private lateinit var exit_check: ImageView
    private lateinit var both_check: ImageView

    private lateinit var settingBlock: View
    /**
     * Holds the panel's geofence settings as strings and string lists of scene numbers. Both this
     * fragment's listeners and the scene adapter read and write it, and it is posted as-is, so it
     * must be assigned before any click is allowed to act.
     */
    internal lateinit var mGeofenceSettingData: GeofenceSettingData
    // end

    internal lateinit var mFragmentTag :String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // If the token expires during any command from this fragment, the user is logged out
        // through the hosting SingleFragmentActivity.
        addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })
        val v = inflater.inflate(R.layout.fragment_settings_geofencing, container, false)

        mApplySceneBlock = v.findViewById<RelativeLayout>(R.id.geo_apply_scene_block)
        mNotificationBlock = v.findViewById<RelativeLayout>(R.id.geo_notification_block)
        mExitArmAlertCheckBox = v.findViewById<CheckBox>(R.id.geo_exit_alert_check_box)
        mGeoNoSceneBlock = v.findViewById<RelativeLayout>(R.id.geo_no_scene_block)

        // Throws if the fragment was added without a tag. The enter mode hides the notification
        // block because the arm alert is only sent for exiting.
        mFragmentTag = this.getTag()!!
        when (mFragmentTag) {
            "geo_fence_fragment_enter" -> {
                mNotificationBlock.visibility = View.GONE
            }
            "geo_fence_fragment_exit" -> {
            }
        }

        enter_button = v.findViewById<View>(R.id.enter_button)
        exit_button = v.findViewById<View>(R.id.exit_button)
        both_button = v.findViewById<View>(R.id.both_button)

        enter_check = v.findViewById<ImageView>(R.id.enter_check)
        exit_check = v.findViewById<ImageView>(R.id.exit_check)
        both_check = v.findViewById<ImageView>(R.id.both_check)
        settingBlock = v.findViewById<View>(R.id.radio_block)
        enableToggle = v.findViewById<SwitchCompat>(R.id.geo_toggle)
        enableToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it : View) {
                // A SwitchCompat has already flipped its checked state by the time onClick runs.
                // Setting it back restores what the user saw before, because without settings
                // there is nothing to post.
                if (!isSettingReady()) {
                    enableToggle.isChecked = !enableToggle.isChecked
                    return
                }
                if (enableToggle.isChecked) {
                    GeofenceSelectFragment.newInstance().checkAllSettingReady(requireContext(), requireActivity() as Activity)

                    // One global flag shared by both modes, so turning either the enter or the
                    // exit trigger on or off overwrites it.
                    GlobalInfo.sEnableGeoFencing = true

                    mApplySceneBlock.visibility = View.VISIBLE
                    // The notification block, which holds the arm-alert checkbox, is shown only in
                    // exit mode; enter mode keeps it hidden.
                    if(mFragmentTag.equals("geo_fence_fragment_exit")){
                        mNotificationBlock.visibility = View.VISIBLE
                    }

                    // The local model is updated before the post because
                    // doPostPanelGeofencingSetting reads its values from mGeofenceSettingData.
                    when (mFragmentTag) {
                        "geo_fence_fragment_exit" -> {
                            mGeofenceSettingData.exitEnable = "1"
                        }
                        "geo_fence_fragment_enter" -> {
                            mGeofenceSettingData.enterEnable = "1"
                        }
                    }

                    doPostPanelGeofencingSetting(RequestType.ENABLE)
                } else {
                    GlobalInfo.sEnableGeoFencing = false

                    // The matching running geofences are stopped before the disable request is
                    // sent, so they stop even if the post fails.
                    when (mFragmentTag) {
                        "geo_fence_fragment_exit" -> {
                            MainActivity.stopGeofencesHandler(MainActivity.Companion.geofenceTypes.Exit)
                        }
                        "geo_fence_fragment_enter" -> {
                            MainActivity.stopGeofencesHandler(MainActivity.Companion.geofenceTypes.Enter)
                        }
                    }

                    mApplySceneBlock.visibility = View.GONE
                    mNotificationBlock.visibility = View.GONE

                    when (mFragmentTag) {
                        "geo_fence_fragment_exit" -> {
                            mGeofenceSettingData.exitEnable = "0"
                        }
                        "geo_fence_fragment_enter" -> {
                            mGeofenceSettingData.enterEnable = "0"
                        }
                    }

                    doPostPanelGeofencingSetting(RequestType.DISABLE)
                }
            }
        })

        mExitArmAlertCheckBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it : View) {
                // Same guard as the switch: the checkbox has already toggled, so it is flipped
                // back when there are no settings to post.
                if (!isSettingReady()) {
                    mExitArmAlertCheckBox.isChecked = !mExitArmAlertCheckBox.isChecked
                    return
                }
                if (mExitArmAlertCheckBox.isChecked) {
                    mGeofenceSettingData.exitArmAlertEnable = "1"
                    doPostPanelGeofencingSetting(RequestType.SMART_ALERT)
                } else {
                    mGeofenceSettingData.exitArmAlertEnable = "0"
                    doPostPanelGeofencingSetting(RequestType.SMART_ALERT)
                }
            }
        })

        // At this point the switch still holds its layout state, because the panel values have not
        // been fetched. updateTriggerRuleView adjusts visibility once they arrive.
        if (enableToggle.isChecked) {
            mApplySceneBlock.visibility = View.VISIBLE

            if(mFragmentTag.equals("geo_fence_fragment_exit")){
                mNotificationBlock.visibility = View.VISIBLE
            }

        } else {
            mApplySceneBlock.visibility = View.GONE
            mNotificationBlock.visibility = View.GONE
        }

        // Fetches the panel settings in the background; the results are handled by the two closure
        // listeners passed in doGetPanelGeofencingSetting.
        doGetPanelGeofencingSetting()

        // Initialize scene list data center
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessful() {
                initRecyclerView(v)
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        return v
    }


    override fun onResume() {
        super.onResume()

        if (mScenesCenterListener !== null)
            // Runs on every resume, so scene changes made elsewhere show up on return. Each
            // successful update calls initRecyclerView again and replaces the adapter.
            ScenesCenter.instace.requestDataUpdate(null, this, mScenesCenterListener!!, true)
    }

    /**
     * Copies the fetched flags into the switch and, in exit mode, into the arm-alert checkbox,
     * using toCheckEnable. It only makes blocks visible; when the switch is off it does not hide
     * them, which onCreateView and the switch handler do. It then rebinds the rows so their
     * checkboxes match the scene lists.
     */
    internal fun updateTriggerRuleView() {
        when (mFragmentTag) {
            "geo_fence_fragment_exit" -> {
                enableToggle.isChecked = mGeofenceSettingData.exitEnable.toCheckEnable()
                mExitArmAlertCheckBox.isChecked = mGeofenceSettingData.exitArmAlertEnable.toCheckEnable()
            }
            "geo_fence_fragment_enter" -> {
                enableToggle.isChecked = mGeofenceSettingData.enterEnable.toCheckEnable()
            }
        }
        if (enableToggle.isChecked) {
            mApplySceneBlock.visibility = View.VISIBLE
            if(mFragmentTag.equals("geo_fence_fragment_exit")){
                mNotificationBlock.visibility = View.VISIBLE
            }
        }
        if (::mSceneListAdapter.isInitialized) {
            mSceneListAdapter.notifyDataSetChanged()
        }
    }

    internal fun isSettingReady(): Boolean {
        return ::mGeofenceSettingData.isInitialized
    }

    /**
     * Runs when a post succeeds, for every request type including DISABLE. Any server error in the
     * body is shown as a toast, and then the fragment's current data is passed to
     * MainActivity.addGeofencesHandler.
     */
    private class PostResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

            val geoFragment = referencedFragment as GeoFencingFragment

            MainActivity.addGeofencesHandler(geoFragment.mGeofenceSettingData)
        }
    }

    private class PostErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        /**
         * Has an empty body, so local values edited before the post are not rolled back when it
         * fails.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

        }
    }

    /**
     * Picks which fields doPostPanelGeofencingSetting sends. ENABLE and DISABLE send the whole
     * trigger, SCENE sends only its scene list, and SMART_ALERT sends only exiting_arm_alert.
     */
    enum class RequestType {
        ENABLE,
        DISABLE,
        SMART_ALERT,
        SCENE
    }

    /**
     * Builds a partial update from mGeofenceSettingData keyed by mode. For example, exit mode with
     * SMART_ALERT and the box checked posts {"exiting_arm_alert":"1"}. Enter mode with
     * SMART_ALERT, or an unknown tag, adds nothing and posts an empty object. The post shows a
     * progress dialog.
     */
    internal fun doPostPanelGeofencingSetting(requestType: RequestType) {
        val params = JSONObject()

        when (mFragmentTag) {
            "geo_fence_fragment_enter" -> {
                when (requestType) {
                    RequestType.DISABLE, RequestType.ENABLE -> {
                        params.put("entering_enable", mGeofenceSettingData.enterEnable)
                        params.put("entering_scenes", mGeofenceSettingData.enterScenes)
                    }
                    RequestType.SCENE -> {
                        params.put("entering_scenes", mGeofenceSettingData.enterScenes)
                    }
                    else -> {}
                }
            }
            "geo_fence_fragment_exit" -> {
                when (requestType) {
                    RequestType.DISABLE, RequestType.ENABLE -> {
                        params.put("exiting_enable", mGeofenceSettingData.exitEnable)
                        params.put("exiting_arm_alert", mGeofenceSettingData.exitArmAlertEnable)
                        params.put("exiting_scenes", mGeofenceSettingData.exitScenes)
                    }
                    RequestType.SCENE -> {
                        params.put("exiting_scenes", mGeofenceSettingData.exitScenes)
                    }
                    RequestType.SMART_ALERT -> {
                        params.put("exiting_arm_alert", mGeofenceSettingData.exitArmAlertEnable)
                    }
                }
            }
        }

        sendRESTCommand(HomePortalCommands.GEOFENCING_POST, GlobalInfo.sToken, params,
                PostResponseListener(this, true),
                PostErrorListener(this, true,
                        HomePortalCommands.GEOFENCING_POST), true, null)
    }

    private fun doGetPanelGeofencingSetting() {
        val params = JSONObject()
        // The same false value is passed to both listeners and to the command, so the initial load
        // runs without a progress dialog.
        val showProgressDialog = false

        sendRESTCommand(HomePortalCommands.GEOFENCING_GET, GlobalInfo.sToken, params,
                GeoFencingFragmentDoGetPanelGeofencingSettingClosure(this, showProgressDialog,
                        this, showProgressDialog),
                GeoFencingFragmentDoGetPanelGeofencingSettingClosure2(this, showProgressDialog,
                        this, showProgressDialog, HomePortalCommands.GEOFENCING_GET), showProgressDialog, null)
    }

    /**
     * Turns a GET response into a GeofenceSettingData, or returns null when the input is null.
     * Missing string keys become "" through optString, and missing arrays become empty lists. For
     * example, {"entering_enable":"1","entering_scenes":["3","5"]} gives enterEnable "1",
     * enterScenes ["3","5"], exitEnable "", empty exitScenes and an armalert of "".
     */
    internal fun getGeoSetting(jsonObject: JSONObject?): GeofenceSettingData? {
        var data: GeofenceSettingData? = null
        if(jsonObject != null)
        {
            val enterenable = jsonObject.optString("entering_enable")
            val enterscenesjson = jsonObject.optJSONArray("entering_scenes")
            val exitenable = jsonObject.optString("exiting_enable")
            val exitscenesjson = jsonObject.optJSONArray("exiting_scenes")
            val armalert = jsonObject.optString("exiting_arm_alert")

            val enterscenes = ArrayList<String>()
            if (enterscenesjson != null) {
                for (i in 0 until enterscenesjson.length()) {
                    // The cast throws ClassCastException if the array holds a non-string such as
                    // the number 3, so scene numbers must arrive as JSON strings.
                    enterscenes.add(enterscenesjson[i] as String)
                }
            }
            val exitscenes = ArrayList<String>()
            if (exitscenesjson != null) {
                for (i in 0 until exitscenesjson.length()) {
                    exitscenes.add(exitscenesjson[i] as String)
                }
            }

            data = GeofenceSettingData(enterenable, enterscenes, exitenable, exitscenes, armalert)
        }
        return data
    }

    private fun initRecyclerView(view: View) {
        mSceneRecyclerView = view.findViewById(R.id.geo_scene_recyclerview)
        mSceneRecyclerView.setHasFixedSize(true)
        mSceneRecyclerView.setLayoutManager(LinearLayoutManager(context))

        // Uses the list currently held by ScenesCenter. When it is empty, the no-scene message
        // replaces the list, but an adapter is still attached.
        mScenes = ScenesCenter.instace.scenes
        if (mScenes.isEmpty()) {
            mGeoNoSceneBlock.visibility = View.VISIBLE
            mSceneRecyclerView.visibility = View.GONE
        } else {
            mGeoNoSceneBlock.visibility = View.GONE
            mSceneRecyclerView.visibility = View.VISIBLE
        }

        mSceneListAdapter = GeoSceneListAdapter(mScenes)
        mSceneRecyclerView.setAdapter(mSceneListAdapter)
    }

    internal inner class GeoSceneListAdapter(val scenes: ArrayList<Scene>) : RecyclerView.Adapter<GeoSceneListAdapter.ViewHolder>() {
        private val mLayoutInflater: LayoutInflater by lazy(GeoFencingFragmentGeoSceneListAdapterMLayoutInflaterClosure2(this))
        /**
         * Exposes the outer fragment to helpers that receive the adapter, such as the
         * click-listener closure.
         */
        val fragment: GeoFencingFragment get() = this@GeoFencingFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = mLayoutInflater.inflate(R.layout.geo_scene_list_row, parent, false)

            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return scenes.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val sceneInfo = scenes[position]

            holder.sceneNameTextView.text = sceneInfo.mName
            // If the settings are not loaded yet, the checkbox is left as it was, which may be the
            // state from a recycled row. updateTriggerRuleView rebinds the rows once the settings
            // load. A row is checked when the scene's mNo appears in the current mode's scene
            // list.
            if (isSettingReady()) when (mFragmentTag) {
                "geo_fence_fragment_enter" -> {
                    holder.sceneCheckBox.isChecked = mGeofenceSettingData.enterScenes.contains(sceneInfo.mNo)
                }
                "geo_fence_fragment_exit" -> {
                    holder.sceneCheckBox.isChecked = mGeofenceSettingData.exitScenes.contains(sceneInfo.mNo)
                }
            }

            // A new listener is set on every bind, replacing the one from the row's previous
            // scene. That way a recycled holder always acts on the scene it now shows.
            holder.sceneCheckBox.setOnClickListener(GeoFencingFragmentGeoSceneListAdapterOnBindViewHolderClosure(this, holder, sceneInfo))
        }

        internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val sceneNameTextView: TextView = itemView.findViewById(R.id.geo_scene_textview)
            val sceneCheckBox: CheckBox = itemView.findViewById(R.id.geo_scene_checkbox)
        }
    }
}
