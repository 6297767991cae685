/*
 * Opens the map view of one event. newIntent stores the event as a Serializable extra, and
 * createFragment reads it back into an EventDetailMapFragment hosted by this single-fragment
 * activity.
 */
package com.garlenex.fourSecure.eventTab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Event
import java.io.Serializable

class EventDetailMapActivity : SingleFragmentActivity() {

    /**
     * Only the toolbar logo is hidden here. The fragment's onCreateView sets the title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //hide toolbar logo
        hideToolbarLogo(true)
    }

    override fun createFragment(): Fragment {
        val eventDetailMapFragment = EventDetailMapFragment()
        // A missing extra, or one that is not an Event, becomes null here.
        val event = intent.getSerializableExtra(EVENT_EXTRA) as? Event
        // The fragment always gets an event, with a default Event() as the fallback, because its
        // onCreateView reads the lateinit mEvent right away.
        event?.let { eventDetailMapFragment.setEvent(it) } ?: eventDetailMapFragment.setEvent(Event())
        return eventDetailMapFragment
    }

    companion object {
        var EVENT_EXTRA = "eventExtra"

        /**
         * Writes the extra under EVENT_EXTRA, the key that createFragment reads.
         */
        fun newIntent(packageContext: Context, event: Event): Intent {
            val intent = Intent(packageContext, EventDetailMapActivity::class.java)
            intent.putExtra(EVENT_EXTRA, event as Serializable)

            return intent
        }
    }
}
