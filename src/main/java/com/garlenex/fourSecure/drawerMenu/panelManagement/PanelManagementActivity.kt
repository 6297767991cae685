/*
 * Opens the panel management screen: the activity supplies PanelManagementFragment as its single
 * fragment, sets its toolbar title from the panel management string and installs that toolbar as
 * the support action bar. Callers start it through newIntent, which builds an explicit intent that
 * carries no extras.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelManagementActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return PanelManagementFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.title = resources.getString(R.string.v2_hd_panel_mgt)
        setSupportActionBar(toolbar)
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PanelManagementActivity::class.java)
        }
    }
}
