/*
 * Activity that shows a MotionDetectedFragment under a toolbar titled with the motion-detection
 * string. newIntent stores the camera sid under EXTRA_CAMERA_SID, and the fragment's data-update
 * listener reads it back to choose the camera.
 */
package com.garlenex.fourSecure.camTab.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.helpers.UIHelper

class MotionDetectedActivity : SingleFragmentActivity()
{
    override fun createFragment(): Fragment
    {
        val fragment = MotionDetectedFragment.newInstance()
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The toolbar is looked up after super.onCreate, whose layout must contain R.id.toolbar.
        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.setTitle(UIHelper.getResString(R.string.v2_cm_motion_detection))
        setSupportActionBar(tb)
    }

    companion object {
        /**
         * An empty value here makes the fragment use the first camera in the device list.
         */
        const val EXTRA_CAMERA_SID = "camera_sid"
        fun newIntent(packageContext: Context, sid: String): Intent
        {
            val i = Intent(packageContext, MotionDetectedActivity::class.java)
            i.putExtra(EXTRA_CAMERA_SID, sid)
            return i
        }
    }
}
