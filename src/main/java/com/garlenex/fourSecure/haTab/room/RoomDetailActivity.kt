/*
 * Hosts a RoomDetailFragment for one Room carried in the launching intent and titles the toolbar
 * with that room's name. newIntent builds that intent by storing the room under ROOM_EXTRA, and
 * both createFragment and onCreate read it back from there.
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
import java.io.Serializable

class RoomDetailActivity : SingleFragmentActivity() {
    private lateinit var mRoom: Room

    companion object {
        val ROOM_EXTRA : String = "roomExtra"

        fun newIntent(packageContext: Context, room: Room) : Intent {
            val intent = Intent(packageContext, RoomDetailActivity::class.java)
            // The cast selects the Serializable overload of putExtra, which matches the
            // getSerializableExtra calls that read the room back.
            intent.putExtra(ROOM_EXTRA, room as Serializable)
            return intent
        }
    }

    override fun createFragment(): Fragment {
        // The cast throws if the intent holds no Room under ROOM_EXTRA.
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        return RoomDetailFragment.newInstance(intent.getSerializableExtra(ROOM_EXTRA) as Room)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mRoom = intent.getSerializableExtra(ROOM_EXTRA) as Room
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = mRoom.mName
        setSupportActionBar(toolbar)

        /** Don't show icon in the left of toolbar */
        hideToolbarLogo(true)
    }
}
