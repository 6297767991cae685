/*
 * Feeds BLE scan results for devices whose name starts with "BRPD-" into the fragment's scan list.
 * Each result is handed to the UI thread. There it is dropped if its MAC matches a bound entry in
 * fragment.mPairDevices or an address already in fragment.mScanDevices. Otherwise the device is
 * appended, and the adapter gets the whole list and is told to redraw. In this callback, both
 * lists are read and written only inside the posted Runnable, so the duplicate checks and the add
 * for one result run together. Scan failures and batch results are passed to the ScanCallback base
 * methods unchanged.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData

class BRPDFragmentLeScanCallbackClosure(private val fragment: BRPDFragment) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // The activity is null when the fragment is not attached, and then the result is dropped
        // with no retry.
        val activity = this.fragment.activity
        if (activity != null) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (result.device != null) {
                        val name = result.device.name
                        // A device that advertises no name gives a null name here, so it is never
                        // listed.
                        if (name != null && name.length > 0 && name.startsWith("BRPD-")) {
                            val mac = result.device.address
                            var bAdd = true
                            // Skip devices that are already paired
                            val lastPairIndex = this@BRPDFragmentLeScanCallbackClosure.fragment.mPairDevices.size - 1
                            // lastPairIndex is -1 for an empty list, which skips the loop. For
                            // size 3 the loop checks indices 0, 1 and 2 and then stops on the
                            // index check.
                            if (0 <= lastPairIndex) {
                                var pairIndex = 0
                                do {
                                    // The cast assumes every element of mPairDevices is a
                                    // BRPDBindData. Any other element type throws here.
                                    val data = this@BRPDFragmentLeScanCallbackClosure.fragment.mPairDevices[pairIndex] as BRPDBindData
                                    if (data.mac == mac) {
                                        bAdd = false
                                        break
                                    }
                                    if (pairIndex == lastPairIndex) break
                                    pairIndex++
                                } while (true)
                            }
                            // Only devices that are not already bound reach the scan-list check.
                            if (bAdd) {
                                // Skip devices that were already found in this scan
                                val lastScanIndex = this@BRPDFragmentLeScanCallbackClosure.fragment.mScanDevices.size - 1
                                if (0 <= lastScanIndex) {
                                    var i = 0
                                    do {
                                        val data = this@BRPDFragmentLeScanCallbackClosure.fragment.mScanDevices[i] as BluetoothDevice
                                        if (data.address == mac) {
                                            bAdd = false
                                            break
                                        }
                                        if (i == lastScanIndex) break
                                        i++
                                    } while (true)
                                }
                                if (bAdd) {
                                    this@BRPDFragmentLeScanCallbackClosure.fragment.mScanDevices.add(result.device)
                                    // The adapter is given the list again before the refresh, so
                                    // it draws the list with the new device in it.
                                    this@BRPDFragmentLeScanCallbackClosure.fragment.mScanAdapter.setData(this@BRPDFragmentLeScanCallbackClosure.fragment.mScanDevices)
                                    this@BRPDFragmentLeScanCallbackClosure.fragment.mScanAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * A failed scan is not reported to the fragment, so the list just stops growing.
     */
    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
    }

    override fun onBatchScanResults(results: List<ScanResult>?) {
        super.onBatchScanResults(results)
    }
}
