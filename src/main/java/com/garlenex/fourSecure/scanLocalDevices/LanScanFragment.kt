/*
 * Shows the phone's Wi-Fi IPv4 address in one centered TextView, read from the WifiManager
 * connection info, or a no-Wi-Fi message when no address is known.
 */
package com.garlenex.fourSecure.scanLocalDevices

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

/**
 * Shows the phone's address on the local (Wi-Fi) network, where the local devices are looked for.
 */
class LanScanFragment : CommandFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val textView = TextView(requireContext())
        textView.gravity = Gravity.CENTER
        val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val ip = wifiManager?.connectionInfo?.ipAddress ?: 0
        textView.text = if (ip == 0) getString(R.string.v2_lan_scan_no_wifi)
                        else getString(R.string.v2_lan_scan_address, String.format("%d.%d.%d.%d", ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff))
        return textView
    }

    companion object {

        fun newInstance(): LanScanFragment {
            return LanScanFragment()
        }
    }
}
