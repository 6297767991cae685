/*
 * Shows the list of known scenes so the user can pick one for a single WssSelect slot. newInstance
 * stores the slot in both the field and the arguments, and onCreateView reads it back before
 * anything else. onCreateView then sets the header from the slot number and puts a "not assigned"
 * entry at the top of the list. ListAdapter hands row creation and check state to
 * SceneSelectListAdapterDelegate, and finishActivity returns the chosen scene number through the
 * host activity.
 */
package com.garlenex.fourSecure.haTab.scene

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.SceneSelectListAdapterDelegate
import com.garlenex.fourSecure.haTab.device.deviceDetail.SceneSelectListRowViewHolder
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.WssSelect

class SceneSelectFragment : PollingCommandFragment() {

    private lateinit var mAdapter: ListAdapter
    private lateinit var mRecyclerView: RecyclerView
    var mScene: WssSelect? = null
    private lateinit var mIcon : ImageView
    private lateinit var mTitleTextview : TextView

    private var mDevice : Device? = null



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                       savedInstanceState: Bundle?): View? {
        // Prefers the serialized arguments, because they survive fragment recreation, and falls
        // back to the field set by newInstance.
        mScene = arguments?.getSerializable("wss_select") as? WssSelect ?: mScene
        val v = inflater.inflate(R.layout.fragment_scene_select, container, false)

        mIcon = v.findViewById(R.id.scene_icon_image_view)
        mTitleTextview = v.findViewById(R.id.name_text_view)

        // The !! calls throw if neither the arguments nor the field supplied a slot.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(this.mScene!!.mDeviceID)
        // Only slot numbers 1 to 4 have a title and icon here, so any other number keeps the
        // layout's defaults.
        when (this.mScene!!.mNo) {
            1 -> {
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_leisure)
                mIcon.setImageResource(R.drawable.w_s_sicon_leisure)
            }
            2 -> {
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_away)
                mIcon.setImageResource(R.drawable.w_s_sicon_out)
            }
            3 -> {
                mTitleTextview.text = UIHelper.getResString(R.string.v2_security_mode_home)
                mIcon.setImageResource(R.drawable.w_s_sicon_home)
            }
            4 -> {
                mTitleTextview.text = UIHelper.getResString(R.string.v2_de_wss_sleep)
                mIcon.setImageResource(R.drawable.w_s_sicon_sleep)
            }
        }

        val scenes = ScenesCenter.getInstace().scenes
        // The placeholder has an empty id, and that is what the check below uses to recognise it.
        val notSetScene = Scene("", resources.getString(R.string.v2_de_wss_not_assigned), "9900", "", "", "")
        // Put the "not assigned" entry first, unless it is already there
        if (scenes.isEmpty() || scenes[0].mId != "") {
            scenes.add(0, notSetScene)
        }
        mAdapter = ListAdapter(scenes, this)

        mRecyclerView = v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        return v

    }

    private class ListAdapter(private val mScenes: ArrayList<Scene>,
                              private val mFragment: SceneSelectFragment)
        : RecyclerView.Adapter<SceneSelectListRowViewHolder>() {

        /**
         * Built when the adapter is constructed, so mScene must already be set, which onCreateView
         * does before creating the adapter.
         */
        private val mDelegate: SceneSelectListAdapterDelegate = SceneSelectListAdapterDelegate(mFragment, mFragment.mScene!!, this)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneSelectListRowViewHolder {
            return mDelegate.onCreateViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SceneSelectListRowViewHolder, position: Int) {
            val scene = mScenes[position]

            mDelegate.onBindViewHolder(holder, scene)

            // A recycled holder can still show the check from an earlier row, so every row except
            // the delegate's last-checked position is cleared.
            if (mDelegate.getLastCheck() != position) {
                mDelegate.uncheckRadioButton(holder)
            }
            mDelegate.setLastSetting(holder, scene)

        }

        override fun getItemCount(): Int {
            return mScenes.size
        }
    }

    fun finishActivity(sceneNo: String) {

        (activity as SceneSelectActivity).returnActivity(sceneNo)
    }

    companion object {
        val ORIGINAL_SCENE_ACTION_EXTRA : String = "originalActionExtra"
        val EDIT_ACTION_RESULT_EXTRA : String = "newActionExtra"

        fun newInstance(scene : WssSelect?): SceneSelectFragment {
            val fragment = SceneSelectFragment()
            fragment.mScene = scene
            fragment.arguments = Bundle().apply { putSerializable("wss_select", scene) }
            return fragment
        }
    }
}
