/*
 * Shows devices matching DevicesCenter.HAPredicate and all scenes in one list, fed from the shared
 * DevicesCenter and ScenesCenter data. One update listener serves both centers. Polling of both
 * starts when the view is built, and onResume asks both for fresh data. Each successful update
 * calls refreshItems, which rebuilds the list in place and switches between the list and its empty
 * view.
 */
package com.garlenex.fourSecure.eventTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.favoritesTab.DeviceSceneMixedListAdapter
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

// The HA devices and scenes, to act on after an event of a grouped device
class DeviceSceneFragment : PollingCommandFragment() {

    private var mListEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: DeviceSceneMixedListAdapter? = null
    /**
     * This same list object is handed to the adapter, so refreshItems must clear and refill it
     * rather than assign a new list.
     */
    private val mItems = ArrayList<FavoritesCenter.FavoriteItemType>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_favorite, container, false)

        mListEmptyView = v.findViewById(R.id.list_empty)

        mAdapter = DeviceSceneMixedListAdapter(mItems, this)
        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // Only successful general updates rebuild the list; control updates and failures are
        // ignored.
        val listener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                refreshItems()
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }
        // Both must be set before onResume, which dereferences them with !!. onCreateView runs
        // first, so they are in place by then.
        mDevicesCenterListener = listener
        mScenesCenterListener = listener

        startPollingScenesCenterPeriodically(null)
        startPollingDevicesCenterPeriodically(null)

        // Builds the list right away from whatever the centers already hold, before any poll
        // returns.
        refreshItems()
        return v
    }

    override fun onResume() {
        super.onResume()

        ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)
    }

    private fun refreshItems() {
        val center = FavoritesCenter.getInstace(context)
        // Devices come first, then scenes; devices are keyed by sid and scenes by mNo. With 3
        // matching devices and 2 scenes the list holds 5 items, with devices at positions 0 to 2.
        mItems.clear()
        for (device in DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)) {
            mItems.add(center.FavoriteItemType(device.sid, FavoritesCenter.FavoriteItemType.DEVICE_TYPE))
        }
        for (scene in ScenesCenter.getInstace().scenes) {
            mItems.add(center.FavoriteItemType(scene.mNo, FavoritesCenter.FavoriteItemType.SCENE_TYPE))
        }
        mAdapter!!.notifyDataSetChanged()

        // With no items the recycler is hidden and the empty view shown, and the reverse
        // otherwise.
        mRecyclerView!!.visibility = if (mItems.isEmpty()) View.GONE else View.VISIBLE
        mListEmptyView!!.visibility = if (mItems.isEmpty()) View.VISIBLE else View.GONE
    }
}
