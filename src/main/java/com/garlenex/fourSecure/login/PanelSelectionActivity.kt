/*
 * Hosts a PanelSelectionFragment in a SingleFragmentActivity with the toolbar hidden, and routes
 * the first back key press to that fragment instead of the default back handling.
 */
package com.garlenex.fourSecure.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent

import com.garlenex.fourSecure.SingleFragmentActivity

class PanelSelectionActivity : SingleFragmentActivity() {
    /**
     * Assigned in createFragment; onKeyDown relies on that having run first.
     */
    private lateinit var mPanelSelectionFragment: PanelSelectionFragment

    override fun createFragment(): Fragment {
        mPanelSelectionFragment = PanelSelectionFragment.newInstance()
        return mPanelSelectionFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar(true)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A repeatCount of 0 picks only the initial press, so holding back does not call the
        // fragment again; returning true consumes the event.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            mPanelSelectionFragment.onBackKeyPressed()
            true
        } else super.onKeyDown(keyCode, event)
    }

    companion object {

        fun newIntent(packageContext: Context): Intent {
            return Intent(packageContext, PanelSelectionActivity::class.java)
        }
    }
}
