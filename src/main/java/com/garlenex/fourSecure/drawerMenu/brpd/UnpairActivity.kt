/*
 * Hosts UnpairFragment for one device mac passed in the intent. It titles the action bar with the
 * name in the bind record stored for that mac under the current panel mac and user id.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler

class UnpairActivity : SingleFragmentActivity() {

    private var mDeviceMac : String = ""
    private var mDeviceID : String = ""

    override fun createFragment(): Fragment {
        return UnpairFragment.newInstance(mDeviceMac)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The mac is read before super.onCreate so it is already set if createFragment is called
        // from there; a missing extra becomes an empty string.
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""

        super.onCreate(savedInstanceState)

        val panelMac =  GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        val bindDB = BRPDDatabaseHandler(this)
        val bindData = bindDB.getBindByMac(panelMac, userID, mDeviceMac)

        if(supportActionBar != null) {
            supportActionBar!!.title = bindData!!.name

        }
        hideToolbarLogo(true)

    }


    override fun onBackPressed() {
        finish()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        val EXTRA_DEVICE_MAC = "device_mac"


        /**
         * Packs the mac under EXTRA_DEVICE_MAC, the key onCreate reads it back from.
         */
        fun newIntent(packageContext: Context, mac: String): Intent {
            val i = Intent(packageContext, UnpairActivity::class.java)
            i.putExtra(EXTRA_DEVICE_MAC, mac)
            return i
        }
    }
}
