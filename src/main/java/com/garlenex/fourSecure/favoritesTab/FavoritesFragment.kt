/*
 * Lists the user's favorite devices and scenes, using the favorites list from FavoritesCenter at
 * the time the view is created. onCreateView inflates the layout, builds the adapter, sets the two
 * inherited listener fields and starts polling both centers. After a device update, favorites are
 * checked against the device list and the whole list is redrawn. After a scene update, they are
 * checked against the scene list and only the scene rows are refreshed. onResume force-unwraps
 * mAdapter, so it needs onCreateView to have run first.
 */
package com.garlenex.fourSecure.favoritesTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.FavoritesCenter
import com.garlenex.fourSecure.models.ScenesCenter

class FavoritesFragment : PollingCommandFragment() {

    private var mRootView: View? = null

    private var mListEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: DeviceSceneMixedListAdapter? = null

    companion object {
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The inflated root is kept so the lookups below can search inside it.
        mRootView = inflater.inflate(R.layout.fragment_favorite, container, false)

        mListEmptyView = mRootView!!.findViewById(R.id.list_empty)

        // The adapter gets the fragment itself as the command fragment for both of its row
        // delegates.
        mAdapter = DeviceSceneMixedListAdapter(FavoritesCenter.getInstace(context).favorites, this)

        mRecyclerView = mRootView!!.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // This runs before the refresh below, so the visibility choice uses the favorites
                // count as it was before the check against the device list.
                checkEmptyList()

                FavoritesCenter.getInstace(context).refreshListAgainstDeviceList()

                // A full redraw is used because the device refresh may have changed any row, not
                // just device rows.
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {
            }
        }

        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()

                FavoritesCenter.getInstace(context).refreshListAgainstSceneList()

                // Indices are read after refreshListAgainstSceneList, so each index i matches the
                // list as it is now; for example, with device, scene, scene, rows 1 and 2 are
                // notified.
                for (i in 0 until FavoritesCenter.getInstace(context).favorites.size) {

                    val favoriteItemType = FavoritesCenter.getInstace(context).favorites[i]

                    if (favoriteItemType.mType == "scene") {
                        mAdapter!!.notifyItemChanged(i)
                    }
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        // Polling starts only after both listeners are set.
        startPollingScenesCenterPeriodically(null)
        startPollingDevicesCenterPeriodically(null)

        return mRootView
    }

    override fun onResume() {
        super.onResume()

        // The redraw happens first, and the requests below bring fresh data that the listeners
        // then apply.
        mAdapter!!.notifyDataSetChanged()

        // The null checks cover the case where a listener field has not been set yet.
        if (mScenesCenterListener != null) {
            ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)
        }
        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)
        }
    }

    private fun checkEmptyList() {

        // With 0 favorites, the list is hidden and the empty view is shown; with 1 or more, the
        // list is shown and the empty view is hidden.
        if (FavoritesCenter.getInstace(context).favorites.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }

    }
}
