/*
 * Shows the medical devices that MedicalsCenter holds in lastMedicals as a RecyclerView list, and
 * swaps in an empty-list view when there are none. onCreateView builds the adapter over that list,
 * installs a listener in the inherited mMedicalsCenterListener field, and starts periodic polling.
 * Each successful update from MedicalsCenter goes through that listener, which fixes which view is
 * visible and redraws the rows. onResume redraws at once and then asks MedicalsCenter for a fresh
 * update with the same listener.
 */
package com.garlenex.fourSecure.healthcareTab

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.MedicalsCenter

class HealthCareFragment : PollingCommandFragment() {

    private var mListEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: HCDeviceListAdapter? = null

    companion object {
        fun newInstance(): HealthCareFragment {
            return HealthCareFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_healthcare, container, false)

        mListEmptyView = v.findViewById(R.id.list_empty)

        mAdapter = HCDeviceListAdapter(MedicalsCenter.getInstace().lastMedicals, this)
        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // The listener is set here so that onResume, which runs after onCreateView, finds it
        // non-null and can pass it to requestDataUpdate.
        mMedicalsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Only successful updates call checkEmptyList, so until the first success both
                // views keep the visibility set in the layout.
                checkEmptyList()
                mAdapter!!.notifyDataSetChanged()
            }

            // Failed updates leave the list and the views as they were.
            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        startPollingMedicalsCenterPeriodically(null)

        return v
    }

    override fun onResume() {
        super.onResume()

        // This redraws with the data already held, before the update requested below comes back.
        mAdapter!!.notifyDataSetChanged()

        if (mMedicalsCenterListener != null) {
            MedicalsCenter.getInstace().requestDataUpdate(null, this, mMedicalsCenterListener!!, true)
        }
    }

    /**
     * Uses !!, so it must only run after onCreateView has set both views. With zero medicals, the
     * list is GONE and the empty view is VISIBLE.
     */
    private fun checkEmptyList() {
        if (MedicalsCenter.getInstace().lastMedicals.size > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }
}
