/*
 * Shows a filterable list of devices in a RecyclerView, with three tab-like text views that switch
 * between all devices, fault devices and devices whose status is dc_open. Device data is read from
 * the DevicesCenter singleton through mPredicate, which setArea narrows to one area. Every refresh
 * goes through updateAllUI, which recounts the tab labels and rebuilds the list for the view held
 * in mCurrentSelected. onCreateView builds the adapter and the update listener, so it must run
 * before refreshes do any work. onResume requests fresh data and subscribes that listener to
 * DEVICE_STATUS websocket events, and onPause unsubscribes it.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.homeTab.ModeChangeFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class AllDevicesFragment : PollingCommandFragment(),
        ModeChangeFragment.AreaChangedListener {

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: DeviceListAdapter? = null
    private var mAllTextview: TextView? = null
    private var mFaultTextview: TextView? = null
    private var mDCTextview: TextView? = null
    /**
     * Holds one of the three tab views; updateList compares it by identity (===) to choose which
     * device subset to show.
     */
    private var mCurrentSelected: TextView? = null
    /**
     * Read only in onCreateView, so setShowFilter affects the filter block only when it is called
     * before the view is created.
     */
    private var mShowFilter = true
    private var mFilterBlock: View? = null
    private var mListEmptyView: View? = null

    /**
     * Filter applied to every DevicesCenter query in this class; it starts as all devices and
     * setArea replaces it.
     */
    private var mPredicate: DevicesCenter.Predicate<Device> = DevicesCenter.AllDevicesPredicate
    /**
     * Read only in onCreateOptionsMenu, so a change shows up when the options menu is next
     * created.
     */
    var mIsShowAddButtonOnToolbar = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The options menu, and with it the add button, is requested only when the flavor enables
        // adding devices.
        if(FlavorFactory.getFlavorInstance().isEnableAddDevice()){
            setHasOptionsMenu(true)
        }
        val v = inflater.inflate(R.layout.fragment_sensor, container, false)
        mAllTextview = v.findViewById(R.id.all_text_view)
        mFaultTextview = v.findViewById(R.id.fault_text_view)
        mDCTextview = v.findViewById(R.id.dc_text_view)
        mFilterBlock = v.findViewById(R.id.filter_block)
        // The labels start without counts; the count methods later replace this text with label
        // plus number.
        val mAllwhithspace: String = resources.getString(R.string.v2_all) + " : "
        val mFaultwhitespace: String = resources.getString(R.string.v2_hd_fault) + " : "
        val mDCwhithspace: String = resources.getString(R.string.v2_de_status_dc_open)
        mAllTextview?.setText(mAllwhithspace)
        mFaultTextview?.setText(mFaultwhitespace)
        mDCTextview?.setText(mDCwhithspace)
        if(!mShowFilter){
            mFilterBlock!!.visibility = View.GONE
        }
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)
        // The adapter starts with every device matching mPredicate; the performClick below
        // rebuilds the list for the All tab.
        mAdapter = DeviceListAdapter(devices, false, false, true , this)
        mListEmptyView = v.findViewById(R.id.list_empty)
        mRecyclerView = v.findViewById(com.garlenex.homeportal.us.R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter
        // Each tab listener marks only its own view as selected, records it in mCurrentSelected,
        // scrolls back to the top and rebuilds the list for that tab.
        mAllTextview!!.setOnClickListener {
            mAllTextview!!.isSelected = true
            mFaultTextview!!.isSelected = false
            mDCTextview!!.isSelected = false
            mCurrentSelected = mAllTextview
            (mRecyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            updateList()
        }

        mFaultTextview!!.setOnClickListener {
            mAllTextview!!.isSelected = false
            mFaultTextview!!.isSelected = true
            mDCTextview!!.isSelected = false
            mCurrentSelected = mFaultTextview
            (mRecyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            updateList()
        }

        mDCTextview!!.setOnClickListener {
            mAllTextview!!.isSelected = false
            mFaultTextview!!.isSelected = false
            mDCTextview!!.isSelected = true
            mCurrentSelected = mDCTextview
            (mRecyclerView!!.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
            updateList()
        }
        // Simulated click so the fragment starts on the All tab with mCurrentSelected set before
        // any update arrives.
        mAllTextview!!.performClick()
        // The same listener serves the DevicesCenter data request and websocket device-status
        // events: a successful update recounts the tabs and rebuilds the list, and failures are
        // ignored.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener{
            override fun onDataUpdatedSuccessful() {
               updateAllUI()
            }
            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }
        return v
    }
    override fun onResume() {
        super.onResume()
        requestDataUpdate()
        // Registered under the DEVICE_STATUS key and this class's name, the same pair onPause uses
        // to remove it.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }
    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }
    
    /* Shows or hides the add button on the toolbar */
    fun showAddButtonOnToolbar(isShow : Boolean){
        mIsShowAddButtonOnToolbar = isShow
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Expects the menu to be non-null and to contain add_button; the icon is set again each
        // time the menu is created.
        val addButton = menu!!.findItem(R.id.add_button)
        addButton.setIcon(R.drawable.icon_add_group)
        addButton.isVisible = mIsShowAddButtonOnToolbar
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.add_button -> {
               // Opens DeviceListActivity, then still passes the item on to the superclass.
               startNewActivity(false, DeviceListActivity.newIntent(requireContext()))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun setShowFilter(showFilter: Boolean) {
        mShowFilter = showFilter
    }

    /**
     * Shows either the list or the empty-state view, depending on the adapter's current item
     * count.
     */
    private fun checkEmptyList() {
        if (mAdapter!!.itemCount > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }
    /**
     * Each count queries DevicesCenter again with mPredicate, so the labels use the same area
     * filter as the list.
     */
    private fun updateTypeTabs() {
        countAllDevices()
        countDCDevices()
        countFaultDevices()
    }

    @SuppressLint("SetTextI18n")
    private fun countAllDevices(){
        val allDevices = DevicesCenter.getInstace().getDevices(mPredicate)
        // isAdded guards the resources access, which throws when the fragment is not attached to
        // an activity.
        if (isAdded) {
            val mAllwhithspace : String = resources.getString(R.string.v2_all) + " : "
            mAllTextview!!.text = mAllwhithspace + allDevices.size
        }
    }
    @SuppressLint("SetTextI18n")
    private fun countFaultDevices() {
        val allDevices = DevicesCenter.getInstace().getDevices(mPredicate)
        val faultDevices = Helper.filterList(allDevices, DevicesCenter.FaultDevicesPredicate)
        if (isAdded) {
            val mFaultwhitespace : String = resources.getString(R.string.v2_hd_fault) + " : "
            mFaultTextview!!.text = mFaultwhitespace +  faultDevices.size
        }
    }
    @SuppressLint("SetTextI18n")
    private fun countDCDevices(){
        val allDevices = DevicesCenter.getInstace().getDevices(mPredicate)
        val dcDevices = Helper.filterList(allDevices, DevicesCenter.DCPredicate)
        if (isAdded) {
            val mDcDeviceswithspace : String = resources.getString(R.string.v2_de_status_dc_open) + " : "
            // Counts only devices whose statusOpen is exactly device_status.dc_open, not every
            // device that DCPredicate matches; for example, 5 DC devices with 2 open give a count
            // of 2.
            var open_count = 0
            dcDevices.forEach{
                if(it.statusOpen == "device_status.dc_open"){
                    open_count++
                }
            }
            mDCTextview!!.text =  mDcDeviceswithspace +  open_count
        }
    }

    /**
     * If mCurrentSelected is none of the three views, the adapter keeps its old list and is only
     * notified.
     */
    private fun updateList(){
        var devices: ArrayList<Device> = ArrayList()
        if (mCurrentSelected === mAllTextview) {
            devices = DevicesCenter.getInstace().getDevices(mPredicate)
            mAdapter!!.setDevices(devices)
            checkEmptyList()
        }
        else if (mCurrentSelected === mFaultTextview) {
            val allDevices = DevicesCenter.getInstace().getDevices(mPredicate)
            val faultDevices = Helper.filterList(allDevices, DevicesCenter.FaultDevicesPredicate)
            // Puts devices that are neither bypassed nor temp-bypassed first and bypassed ones
            // after, each group keeping its order; for example, faults [A bypassed, B, C
            // temp-bypassed] become [B, A, C].
            val bypassDevices : ArrayList<Device> = ArrayList()
            faultDevices.forEach {
                if(!it.isBypassed && !it.isTempBypassed){
                    devices.add(it)
                }else{
                    bypassDevices.add(it)
                }
            }
            devices.addAll(bypassDevices)
            mAdapter!!.setDevices(devices)
        }
        else if (mCurrentSelected === mDCTextview) {
            val allDevices = DevicesCenter.getInstace().getDevices(mPredicate)
            devices = Helper.filterList(allDevices, DevicesCenter.DCPredicate)
            // Uses the same open-status test as countDCDevices, so the list length matches the DC
            // label count.
            val openDevices : ArrayList<Device> = ArrayList()
            devices.forEach{
                if(it.statusOpen == "device_status.dc_open"){
                    openDevices.add(it)
                }
            }
            val result : ArrayList<Device> = ArrayList()
            val bypassDevices : ArrayList<Device> = ArrayList()
            // Uses the same ordering as the fault tab, with bypassed or temp-bypassed devices
            // moved to the end.
            openDevices.forEach {
                if(!it.isBypassed && !it.isTempBypassed){
                    result.add(it)
                }else{
                    bypassDevices.add(it)
                }
            }
            result.addAll(bypassDevices)
            mAdapter!!.setDevices(result)
        }
        mAdapter!!.notifyDataSetChanged()
    }
    /**
     * Synchronized on the fragment, so recounts and list rebuilds from listener callbacks and area
     * changes do not interleave; the null check skips the work until onCreateView has built the
     * adapter.
     */
    @Synchronized
    private fun updateAllUI(){
        if (mAdapter != null) {
            updateTypeTabs()
            updateList()
        }
    }

    fun setArea(area: Int) {
        // Areas 1 to 5 map to their own predicates, and any other value is logged and falls back
        // to all devices. This does not refresh the UI; onAreaChanged follows it with updateAllUI.
        when(area){
            1-> mPredicate  = DevicesCenter.Area1Predicate
            2-> mPredicate = DevicesCenter.Area2Predicate
            3-> mPredicate = DevicesCenter.Area3Predicate
            4-> mPredicate = DevicesCenter.Area4Predicate
            5-> mPredicate = DevicesCenter.Area5Predicate
            else -> {
                LogUtils.e("climax.4secure", "[AllDevicesFragment][onAreaChanged] unsupported area = $area")
                mPredicate = DevicesCenter.AllDevicesPredicate
            }
        }
    }

    fun requestDataUpdate(){
        // The listener is force-unwrapped, so this must run only after onCreateView has assigned
        // it, as it does from onResume.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
    }

    override fun onAreaChanged(area: Int) {
        setArea(area)
        updateAllUI()
    }

    companion object {
        fun newInstance(): AllDevicesFragment {
            return AllDevicesFragment()
        }
    }
}
