/*
 * Hosts a PlayBackDetailFragment for one camera, identified by the area, zone and MAC strings that
 * newIntent puts into the launch intent. onCreate reads those extras before calling
 * super.onCreate, so they are already set if createFragment is called from there. createFragment
 * copies them onto the new fragment and keeps a weak reference to it. The first back-key press is
 * handed to the fragment instead of finishing the activity.
 */
package com.garlenex.fourSecure.camTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent

import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils

import java.lang.ref.WeakReference

class PlayBackDetailActivity : SingleFragmentActivity()
{
    /**
     * Weak, so the key handler can reach the fragment without keeping it alive. It is set only in
     * createFragment.
     */
    private var mFragmentWeakReference: WeakReference<CommandFragment>? = null
    private var mDeviceArea: String? = null
    private var mDeviceZone: String? = null
    private var mVDPMac: String? = null


    override fun createFragment(): Fragment
    {
        val fragment = PlayBackDetailFragment.newInstance()
        fragment.mDeviceArea = mDeviceArea
        fragment.mDeviceZone = mDeviceZone
        fragment.mVDPMac = mVDPMac
        mFragmentWeakReference = WeakReference<CommandFragment>(fragment)

        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {

        mDeviceArea = intent.getStringExtra(IPCAM_DEVICE_AREA)
        mDeviceZone = intent.getStringExtra(IPCAM_DEVICE_ZONE)
        mVDPMac = intent.getStringExtra(IPCAM_DEVICE_MAC)

        super.onCreate(savedInstanceState)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    {
        var ret = false
        // Only the first event of a back press is handled here. The event is consumed (true)
        // whether or not a live fragment received it, so the activity does not close on its own.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.repeatCount == 0)
        {
            val fragment = mFragmentWeakReference!!.get()
            if ((fragment != null) && (fragment.isAdded))
            {
                (fragment as PlayBackDetailFragment).backKeyPressed()
            }
            ret = true
        }
        else
        {
            // Held-down repeats of the back key and all other keys fall through to the default
            // handling.
            ret = super.onKeyDown(keyCode, event)
        }

        return ret
    }

    override fun onResume()
    {
        super.onResume()

        LogUtils.i("climax.4secure", "[PlayBackDetailActivity][onResume]")
    }


    override fun onDestroy()
    {
        super.onDestroy()

        LogUtils.i("climax.4secure", "[PlayBackDetailActivity][onDestroy]")
    }

    companion object {

        private const val IPCAM_DEVICE_AREA = "IPCAM_DEVICE_AREA"
        private const val IPCAM_DEVICE_ZONE = "IPCAM_DEVICE_ZONE"
        private const val IPCAM_DEVICE_MAC = "IPCAM_DEVICE_MAC"

        /**
         * The extras are stored under the private keys that onCreate reads back.
         */
        fun newIntent(packageContext: Context, area: String, zone: String, mac: String): Intent
        {
            val intent = Intent(packageContext, PlayBackDetailActivity::class.java)
            intent.putExtra(IPCAM_DEVICE_AREA, area)
            intent.putExtra(IPCAM_DEVICE_ZONE, zone)
            intent.putExtra(IPCAM_DEVICE_MAC, mac)
            return intent
        }

    }
}
