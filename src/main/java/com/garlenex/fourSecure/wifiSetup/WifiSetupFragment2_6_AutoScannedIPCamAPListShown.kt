/*
 * Shows the Wi-Fi access points from a scan as a single-choice list and passes the chosen one on
 * to the VDP scan step. setsScanResultList fills mWifiList, which the inner adapter reads for its
 * row count and rows. A row click marks one entry and enables Next, and Next replaces this screen
 * with a WifiSetupFragment3_VDPScan that carries that entry. onCreateView also adds a hidden VDP
 * scan fragment to the same container and sets the step dots.
 */
package com.garlenex.fourSecure.wifiSetup

import android.net.wifi.ScanResult
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.AppType

class WifiSetupFragment2_6_AutoScannedIPCamAPListShown : CommandFragment() {


    /**
     * Rows of the list. The adapter reads this field on every count and bind, so whatever list it
     * holds at that moment is what shows.
     */
    private var mWifiList: ArrayList<WifiAP> = ArrayList()
    /**
     * The row last clicked. It stays null until a row is clicked, and while it is null Next does
     * nothing.
     */
    private var mSelectedAP: WifiAP? = null

    /**
     * Builds a fresh list, so entries from an earlier call are dropped. Each scan result becomes
     * one row holding only its SSID, and duplicate SSIDs give duplicate rows. This method does not
     * notify the adapter, so call it before the list is bound.
     */
    fun setsScanResultList(scanResultList: ArrayList<ScanResult>) {
        mWifiList = ArrayList()
        for (scanResult in scanResultList) {
            mWifiList.add(WifiAP(scanResult.SSID, "", "", ""))
        }
    }

    /**
     * Set in onCreateView and also enabled from row clicks, so rows must not be clicked before the
     * view exists.
     */
    private lateinit var mNextButton: Button
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Add a hidden scan fragment that does not start any operation
        val mWaitingCursorFragment = WifiSetupFragment3_VDPScan()
        mWaitingCursorFragment.setDoOperation(false)
        val fm = this.requireActivity().supportFragmentManager
        fm.beginTransaction()
            .add(R.id.fragment_container, mWaitingCursorFragment)
            .hide(mWaitingCursorFragment)
            .commit()

        val v = inflater.inflate(R.layout.fragment_wifi_setup3_autoscan_list, container, false)

        mNextButton = v.findViewById(R.id.next_button)
        val mStepsDots = v.findViewById<CircleIndicator>(R.id.steps_indicator)

        val mRecyclerView = v.findViewById<RecyclerView>(R.id.list)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        val mAdapter = WifiListAdapter(this)
        mRecyclerView.adapter = mAdapter

        // Starts enabled only if a selection was kept from before this view was created.
        mNextButton.isEnabled = mSelectedAP != null
        mNextButton.setOnClickListener {
            // Builds the next step from the chosen AP and a loading text. It then replaces this
            // screen in fragment_container under the VDP scan tag.
            if (mSelectedAP != null) {
                val newFragment = WifiSetupFragment3_VDPScan.newInstance()
                newFragment.setmAutoScannedWifiAP(mSelectedAP!!)
                val string = getString(R.string.v2_wifi_wizard_mobile_retrive_wifi_loading_message)
                newFragment.setDescription(string)
                this.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left
                    )
                    .replace(
                        R.id.fragment_container,
                        newFragment,
                        WifiSetupActivity.TAG_WIFI_SETUP_FRAGMENT_3_VDP_SCAN
                    )
                    .commit()
            }
        }

        setStepDotsCount(mStepsDots)

        return v
    }

    // Step count and position depend on the app type and the SXML version
    private fun setStepDotsCount(stepdots: CircleIndicator){
        // Example: with _4Both and sXML_Version 5, this sets 6 dots at position 1. Any other app
        // type with version 6 gives 4 dots at position 0. _4Both always adds one dot and moves the
        // position forward by one.
        if(AppType.getCurrent() == AppType._4Both)
        {
            if(GlobalInfo.sXML_Version != 6)
            {
                stepdots.count = 6
                stepdots.current = 1
            }
            else{
                stepdots.count = 5
                stepdots.current = 1
            }
        }
        else{
            if(GlobalInfo.sXML_Version != 6)
            {
                stepdots.count = 5
                stepdots.current = 0
            }
            else{
                stepdots.count = 4
                stepdots.current = 0
            }
        }
    }

    companion object {
        fun newInstance() = WifiSetupFragment2_6_AutoScannedIPCamAPListShown()
    }

    inner class WifiListRowViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView){
        val mWifiAPName: TextView = itemView.findViewById(R.id.wifi_ap_text_view)
        val mClickableRow: View = itemView.findViewById(R.id.clickable_row)
        val mSelectIcon: ImageView = itemView.findViewById(R.id.checked_image_view)
    }

    /**
     * Takes the fragment only to get the activity used to inflate rows.
     */
    inner class WifiListAdapter(private val mCommandFragment: CommandFragment) :
        RecyclerView.Adapter<WifiListRowViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListRowViewHolder {
            val view = LayoutInflater.from(mCommandFragment.activity).inflate(
                R.layout.wifi_list_row,
                parent,
                false
            )
            return WifiListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: WifiListRowViewHolder, position: Int) {
            val ap = mWifiList[position]
            holder.mWifiAPName.text = ap.ssid
            // INVISIBLE rather than GONE keeps the icon's space, so the row text does not shift.
            if (ap.isSelected) {
                holder.mSelectIcon.visibility = View.VISIBLE
            } else {
                holder.mSelectIcon.visibility = View.INVISIBLE
            }
            // Keeps at most one entry selected: it clears every flag, marks the clicked entry,
            // then rebinds all rows so old check marks disappear.
            holder.mClickableRow.setOnClickListener {
                mSelectedAP = ap
                mNextButton.isEnabled = true
                for (wifApAnother in mWifiList) {
                    wifApAnother.isSelected = false
                }
                mSelectedAP!!.isSelected = true
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return mWifiList.size
        }
    }
}
