/*
 * Displays a Rule in a single-fragment screen: newIntent stores the rule as an Intent extra, and
 * createFragment and onCreate each read it back to build the detail fragment and pick the toolbar
 * title.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Rule
import java.io.Serializable

class RuleDetailActivity : SingleFragmentActivity() {
    private lateinit var mRule: Rule

    override fun createFragment(): Fragment {
        // Reading the extra here keeps the fragment independent of whether onCreate has set mRule
        // yet.
        mRule = intent.getSerializableExtra(RULE_DETAIL_EXTRA) as Rule
        return RuleDetailFragment.newInstance(mRule)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        mRule = intent.getSerializableExtra(RULE_DETAIL_EXTRA) as Rule
        super.onCreate(savedInstanceState)

        val tb = findViewById<Toolbar>(R.id.toolbar)

        // An empty name marks a new rule, so the toolbar gets the add title instead of the details
        // title.
        if (mRule.mName == "")
            tb.title = getString(R.string.v2_ha_rule_add)
        else
            tb.title = getString(R.string.v2_details)

        setSupportActionBar(tb)
        hideToolbarLogo(true)
    }

    companion object {

        val RULE_DETAIL_EXTRA = "extraRule"

        fun newIntent(packageContext: Context, rule: Rule): Intent {
            val intent = Intent(packageContext, RuleDetailActivity::class.java)
            // The cast selects the Serializable overload of putExtra, which matches the
            // getSerializableExtra reads above.
            intent.putExtra(RULE_DETAIL_EXTRA, rule as Serializable)
            return intent
        }
    }
}
