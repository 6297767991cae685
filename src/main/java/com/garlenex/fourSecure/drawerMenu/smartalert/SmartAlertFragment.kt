/*
 * Builds the smart-alert menu page with a geofencing button and an auto-reminder button. The
 * current flavor's support flag shows or hides each button, and each one opens its own activity
 * through startNewActivity. Before inflating, it registers a token-expiry listener that logs the
 * user out from the host activity.
 */
package com.garlenex.fourSecure.drawerMenu.smartalert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.UIHelper

class SmartAlertFragment : CommandFragment()
{
    companion object {
        fun newInstance() = SmartAlertFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This registration runs on every onCreateView, before the layout is inflated.
        addUniqueTokenExpirationListener(object : TokenExpirationListener {
            override fun onTokenExpired() {

                // The cast expects a SingleFragmentActivity host such as SmartAlertActivity; any
                // other host throws ClassCastException.
                UIHelper.logout(activity as SingleFragmentActivity, null)
            }
        })

        return inflater.inflate(R.layout.fragment_settings_smartalert, container, false).apply {
            findViewById<View>(R.id.geo_fence_button).apply {
                // A flavor without geofencing gets GONE, so the button takes no space and can't be
                // tapped.
                visibility = when (FlavorFactory.getFlavorInstance().isSupportGeofencing()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }

                setOnClickListener {
                    // The fragment's context is read at tap time, not when the view is built.
                    startNewActivity(
                        false,
                        GeofenceSelectActivity.newIntent(this@SmartAlertFragment.context)
                    )
                }
            }

            findViewById<View>(R.id.auto_reminder_button).apply {
                // Same visibility rule as the geofence button, driven here by the auto-reminder
                // support flag.
                visibility = when (FlavorFactory.getFlavorInstance().isSupportAutoReminder()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }

                setOnClickListener {

                    startNewActivity(
                        false,
                        AutoReminderActivity.newIntent(this@SmartAlertFragment.context)
                    )
                }
            }
        }
    }
}
