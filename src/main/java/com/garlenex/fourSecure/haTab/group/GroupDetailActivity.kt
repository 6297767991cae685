/*
 * Opens a detail screen for one group. newIntent stores the Group as a serializable extra, which
 * the activity reads to create GroupDetailFragment and to show the group's name in the toolbar.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Group

class GroupDetailActivity : SingleFragmentActivity() {
    private lateinit var mGroup : Group
    override fun createFragment(): Fragment {
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        // Re-reads the extra for the fragment instead of passing mGroup, so the fragment gets the
        // Group straight from the launching intent.
        return GroupDetailFragment.newInstance(intent.getSerializableExtra(GROUP_EXTRA) as Group)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so mGroup is set when the toolbar title is taken from it; the
        // cast throws if the extra is missing or is not a Group.
        mGroup = intent.getSerializableExtra(GROUP_EXTRA) as Group
        super.onCreate(savedInstanceState)
        val tb = findViewById<View>(R.id.toolbar) as Toolbar
        tb.title = mGroup.mName
        setSupportActionBar(tb)
        hideToolbarLogo(true)
    }

    companion object {
        val GROUP_EXTRA = "groupExtra"
        fun newIntent(packageContext: Context, group: Group): Intent {
            val intent = Intent(packageContext, GroupDetailActivity::class.java)
            intent.putExtra(GROUP_EXTRA, group)
            return intent
        }
    }
}
