/*
 * Hosts the SCAIP settings screen: createFragment supplies a ScaipFragment, and onCreate titles
 * the toolbar before making it the action bar.
 */
package com.garlenex.fourSecure.drawerMenu.reporting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class ScaipActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return ScaipFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        // Looked up only after super.onCreate has put the layout in place; without R.id.toolbar
        // this cast throws.
        val tb = findViewById(R.id.toolbar) as Toolbar
        tb.setTitle(R.string.v2_setting_scaip)
        setSupportActionBar(tb)

    }

    /**
     * Finishes directly on back.
     */
    override fun onBackPressed() {
        this.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }



    companion object {
        /* Static methods */
        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, ScaipActivity::class.java) as Intent

        }
    }


}
