/*
 * Hosts the condition editing fragment under a toolbar titled for rule conditions, and builds the
 * Intent that starts it with a ParsedRuleCondition attached.
 */
package com.garlenex.fourSecure.haTab.rule

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity

class EditConditionActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return EditConditionFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This lookup relies on super.onCreate having set a content view that holds R.id.toolbar.
        val tb = findViewById<Toolbar>(R.id.toolbar)
        tb.title = getString(R.string.v2_ha_rule_condition)
        setSupportActionBar(tb)

        hideToolbarLogo(true)
    }

    companion object {

        fun newIntent(packageContext: Context, ruleCondition: ParsedRuleCondition): Intent {
            val intent = Intent(packageContext, EditConditionActivity::class.java)
            // The extra key is borrowed from EditTriggerActivity, so both screens store the
            // condition under the same name.
            intent.putExtra(EditTriggerActivity.RULE_CONDITION_EXTRA, ruleCondition)
            return intent
        }
    }


}
