/*
 * Hosts the list for one device-group category. It reads the numeric type from the launching
 * intent, builds GroupListFragment for that type and titles the toolbar from it. Callers such as
 * GroupFragment use newIntent to store the type under GROUP_EXTRA.
 */
package com.garlenex.fourSecure.haTab.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class GroupListActivity : SingleFragmentActivity() {

    private var mType: Int = 0

    protected override fun createFragment(): Fragment {
        // The intent must carry GROUP_EXTRA as an Int. If the extra is missing, null is cast to
        // Int and the cast throws.
        mType = intent.getSerializableExtra(GROUP_EXTRA) as Int

        val serializableExtra1 = getIntent().getSerializableExtra(GROUP_EXTRA) as Int
        return GroupListFragment.newInstance(serializableExtra1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tb = findViewById<Toolbar>(R.id.toolbar)
        // mType is set only in createFragment, so it holds the intent's type here only if that ran
        // first. Values outside 0 to 5 leave the title unset.
        when (mType) {
            0 -> tb.setTitle(getString(R.string.v2_filter_switch))
            1 -> tb.setTitle(getString(R.string.v2_de_type_dimmer))
            2 -> tb.setTitle(getString(R.string.v2_de_type_hue))
            3 -> tb.setTitle(getString(R.string.v2_de_type_shutter))
            4 -> tb.setTitle(getString(R.string.v2_de_type_radiator))
            5 -> tb.setTitle(getString(R.string.v2_de_type_thermostat))
        }
        setSupportActionBar(tb)
        hideToolbarLogo(true)
    }

    companion object {
        val GROUP_EXTRA = "groupExtra"

        fun newIntent(packageContext: Context, type: Int): Intent {
            val intent = Intent(packageContext, GroupListActivity::class.java)
            intent.putExtra(GROUP_EXTRA, type)
            return intent
        }
    }

}
