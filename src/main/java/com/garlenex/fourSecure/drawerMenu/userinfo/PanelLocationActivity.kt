/*
 * Opens the screen for editing a panel's address and passes the current values in. newIntent
 * stores a PanelLocationInfo under EXTRA_PANEL_LOCATION, and PanelLocationFragment reads it back
 * from this activity's intent. onCreate sets a localized title on the toolbar and makes it the
 * support action bar.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class PanelLocationActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment = PanelLocationFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val title = resources.getString(R.string.v2_geo_panel_loc)
        toolbar.title = title
        setSupportActionBar(toolbar)
    }

    companion object {
        /**
         * Both sides must use this key, because the fragment casts this extra straight to
         * PanelLocationInfo.
         */
        const val EXTRA_PANEL_LOCATION: String = "panel_location"

        fun newIntent(packageContext: Context, panelLocationInfo: PanelLocationInfo): Intent {
            val intent = Intent(packageContext, PanelLocationActivity::class.java)
            intent.putExtra(EXTRA_PANEL_LOCATION, panelLocationInfo)
            return intent
        }
    }
}
