/*
 * Hosts the screen for removing devices from one room. The Room comes in the launching intent and
 * goes to RoomDeleteDeviceFragment, and its name becomes the toolbar title.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Room

class RoomDeleteDeviceActivity : SingleFragmentActivity() {
    private lateinit var mRoom : Room
    override fun createFragment(): Fragment {
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        return RoomDeleteDeviceFragment.newInstance(intent.getSerializableExtra(ROOM_EXTRA) as Room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate so the toolbar title below can read it, whatever order
        // the base class uses.
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        super.onCreate(savedInstanceState)
        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.setTitle(mRoom.mName)
        setSupportActionBar(tb)
        hideToolbarLogo(true)
    }

    companion object {

        val ROOM_EXTRA = "roomExtra"

        /**
         * Stores the Room as a Serializable extra. Both createFragment and onCreate cast it back,
         * so a missing extra fails there.
         */
        fun newIntent(packageContext: Context, room : Room): Intent {
            val intent = Intent(packageContext, RoomDeleteDeviceActivity::class.java)
            intent.putExtra(ROOM_EXTRA, room)
            return intent
        }
    }
}
