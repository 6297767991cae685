/*
 * Hosts SetPanelNameFragment under a toolbar titled with the name-setting string. newIntent stores
 * the current panel name under EXTRA_DEVICE_NAME, and the fragment reads it back from the
 * activity's intent. This activity therefore needs to be started through newIntent for the prefill
 * and the unchanged-name check to work.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class SetPanelNameActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return SetPanelNameFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.title = resources.getString(R.string.v2_setting_name)
        setSupportActionBar(toolbar)
    }

    companion object {

        val EXTRA_DEVICE_NAME = "device_name"

        fun newIntent(packageContext: Context, deviceName: String): Intent {
            val intent = Intent(packageContext, SetPanelNameActivity::class.java)
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName)
            return intent
        }
    }
}
