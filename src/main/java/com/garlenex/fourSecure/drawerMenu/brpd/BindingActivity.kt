/*
 * Hosts a BindingFragment for one device, built from the MAC and name passed as intent extras.
 * onCreate reads the extras before calling super.onCreate, so createFragment sees them if it runs
 * during that call. The back key is intercepted and asks for confirmation before leaving.
 * newIntent builds a launch intent with the same extra keys.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class BindingActivity : SingleFragmentActivity() {

    private var mDeviceMac: String = ""
    private var mDeviceName: String = ""

    override fun createFragment(): Fragment = BindingFragment.newInstance(mDeviceMac, mDeviceName)

    override fun onCreate(savedInstanceState : Bundle?) {

        // A missing extra becomes an empty string, so the fragment always gets non-null values.
        mDeviceMac = intent.getStringExtra(EXTRA_DEVICE_MAC) ?: ""
        mDeviceName = intent.getStringExtra(EXTRA_DEVICE_NAME) ?: ""

        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.v2_de_brpd_zone_binding)
        hideToolbarLogo(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.v2_wifi_wizard_exit_alert))
            // OK runs the normal back handling. Cancel only closes the dialog.
            dialog.setPositiveButton(R.string.v2_ok, { _, _ ->
                onBackPressed()
            })
            dialog.setNegativeButton(R.string.v2_cancel, { _, _ ->
            })
            dialog.show()
            // Returning true consumes the key, so the default back action does not run until OK is
            // pressed.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        /**
         * These keys are shared by newIntent and by callers that put the extras themselves, so
         * changing them affects every launcher.
         */
        val EXTRA_DEVICE_MAC = "device_mac"
        val EXTRA_DEVICE_NAME = "device_name"

        fun newIntent(packageContext : Context, mac : String, name : String) : Intent {
            val intent = Intent(packageContext, BindingActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_MAC, mac)
            intent.putExtra(EXTRA_DEVICE_NAME, name)
            return intent
        }

    }
}
