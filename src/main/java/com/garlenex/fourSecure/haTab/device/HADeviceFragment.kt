/*
 * Shows home-automation devices in a list that the user can filter by category through four
 * tab-like text views, and keeps that list current from device-center updates and websocket
 * pushes. onCreateView builds the adapter, the tabs and an update listener. Each tab click stores
 * a category index in mCurrentSelected and calls setCurrentDeviceListSubset, which swaps the
 * adapter's data and marks that tab as selected. onResume registers for live status pushes and
 * requests fresh data, and onPause unregisters the push listener.
 */
package com.garlenex.fourSecure.haTab.device

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class HADeviceFragment : PollingCommandFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mListEmptyView: View
    private lateinit var mRadioButtonAll: TextView
    private lateinit var mRadioButtonSwitch: TextView
    private lateinit var mRadioButtonLock: TextView
    private lateinit var mRadioButtonHVAC: TextView

    private lateinit var mAdapter: DeviceListAdapter

    /**
     * Category index read by setCurrentDeviceListSubset: 0 is all HA devices, 1 is switches, 2 is
     * locks, 3 is HVAC and 4 is others.
     */
    private var mCurrentSelected: Int  = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val devices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
        // Renaming is offered only when the running app type is _4Control.
        val canRename = AppType.current == AppType._4Control
        mAdapter = DeviceListAdapter(devices, canRename, true, false, this)

        val v = inflater.inflate(R.layout.fragment_device, container, false)
        mListEmptyView = v.findViewById(R.id.list_empty)

        setupRadioButtons(v)

        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        mRecyclerView.setLayoutManager(LinearLayoutManager(activity))
        mRecyclerView.setAdapter(mAdapter)

        // A successful update re-checks the empty state and then reloads the currently selected
        // category, so a refresh keeps the user's filter. The failure and control-only callbacks
        // do nothing.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                setCurrentDeviceListSubset()
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }
        mGroupsCenterListener = HADeviceFragmentOnCreateViewClosure2()
        // The first data request is made here, after the listener and all views exist, because the
        // success callback touches the recycler view, the empty view and the tabs.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        return v
    }

    /**
     * Binds the four tabs and attaches their click handlers. It must run before any data callback,
     * because setCurrentDeviceListSubset dereferences the lateinit tab fields.
     */
    private fun setupRadioButtons(parent : View){
        mRadioButtonAll = parent.findViewById(R.id.radio_all) as TextView
        mRadioButtonSwitch = parent.findViewById(R.id.radio_switch) as TextView
        mRadioButtonLock = parent.findViewById(R.id.radio_lock) as TextView
        mRadioButtonHVAC = parent.findViewById(R.id.radio_hvac) as TextView

        // When this flavor hides the lock tab, index 2 cannot be chosen by a click.
        if(FlavorFactory.getFlavorInstance().isHideLockinAutomation()){
            mRadioButtonLock.visibility = View.GONE
        }

        // Every tab handler follows the same order: store the index, reload the list, then scroll
        // to the top so the new subset starts at its first row.
        mRadioButtonAll.setOnClickListener {
            mCurrentSelected = 0
            setCurrentDeviceListSubset()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }

        mRadioButtonSwitch.setOnClickListener {
            mCurrentSelected = 1
            setCurrentDeviceListSubset()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }

        mRadioButtonLock.setOnClickListener {
            mCurrentSelected = 2
            setCurrentDeviceListSubset()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }

        mRadioButtonHVAC.setOnClickListener {
            mCurrentSelected = 3
            setCurrentDeviceListSubset()
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }

        mCurrentSelected = 0
        mRadioButtonAll!!.setSelected(true)
    }

    /**
     * Looks up the list for the stored category from DevicesCenter on each call, so it always
     * reflects the latest fetched data. It also sets selection flags so that at most one tab is
     * highlighted.
     */
    private fun setCurrentDeviceListSubset(){
        when(mCurrentSelected){
            0 ->{
                val devices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
                mAdapter.setDevices(devices)

                mRadioButtonAll!!.setSelected(true)
                mRadioButtonSwitch!!.setSelected(false)
                mRadioButtonLock!!.setSelected(false)
                mRadioButtonHVAC!!.setSelected(false)
            }

            1 ->{
                val switches = DevicesCenter.getInstace().hA_Switches
                mAdapter.setDevices(switches)

                mRadioButtonAll!!.setSelected(false)
                mRadioButtonSwitch!!.setSelected(true)
                mRadioButtonLock!!.setSelected(false)
                mRadioButtonHVAC!!.setSelected(false)
            }

            2 ->{
                val locks = DevicesCenter.getInstace().hA_Locks
                mAdapter.setDevices(locks)

                mRadioButtonAll!!.setSelected(false)
                mRadioButtonSwitch!!.setSelected(false)
                mRadioButtonLock!!.setSelected(true)
                mRadioButtonHVAC!!.setSelected(false)
            }

            3 ->{
                val hvacs = DevicesCenter.getInstace().hA_HVACs
                mAdapter.setDevices(hvacs)

                mRadioButtonAll!!.setSelected(false)
                mRadioButtonSwitch!!.setSelected(false)
                mRadioButtonLock!!.setSelected(false)
                mRadioButtonHVAC!!.setSelected(true)
            }

            // For index 4 the adapter shows the others list, and no tab is highlighted.
            4 ->{
                val others = DevicesCenter.getInstace().hA_Others
                mAdapter.setDevices(others)

                mRadioButtonAll!!.setSelected(false)
                mRadioButtonSwitch!!.setSelected(false)
                mRadioButtonLock!!.setSelected(false)
                mRadioButtonHVAC!!.setSelected(false)
            }

            else ->{
            }
        }
        // This runs for every index, including values that fall into the empty else branch. In
        // that case the adapter's existing list is only redrawn.
        mAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        mAdapter.notifyDataSetChanged()

        // The listener is keyed by "DEVICE_STATUS" and this class's name. onPause removes it with
        // the same pair, so both strings must stay in step.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString(), mDevicesCenterListener)
        // mDevicesCenterListener is null-checked here because it is set only in onCreateView.
        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        }
        // Group data is requested only for flavors that enable it, and only after onCreateView has
        // set mGroupsCenterListener.
        if (FlavorFactory.getFlavorInstance().doGetTagGroupData()) {
            if (mGroupsCenterListener != null) {
                //store now group list
                GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    /**
     * Decides visibility from DevicesCenter's complete devices list, not from the filtered subset
     * currently in the adapter. For example, with devices present but no locks, the lock tab still
     * shows the recycler view rather than the empty view.
     */
    private fun checkEmptyList() {
        if (DevicesCenter.getInstace().devices.size > 0) {
            mRecyclerView.setVisibility(View.VISIBLE)
            mListEmptyView.setVisibility(View.GONE)
        } else {
            mRecyclerView.setVisibility(View.GONE)
            mListEmptyView.setVisibility(View.VISIBLE)
        }
    }

    companion object {
        fun newInstance(): HADeviceFragment {
            return HADeviceFragment()
        }
    }
}
