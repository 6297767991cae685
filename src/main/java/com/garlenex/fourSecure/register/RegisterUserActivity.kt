/*
 * Hosts the user registration screen in a single fragment. newIntent packs an entry point and a
 * register type as intent extras, and onCreate reads them back to set mEntry, mRegisterType and
 * the action bar title. createFragment keeps the first fragment it creates so the back key handler
 * can reach it later. The first press of back closes an open end drawer. Otherwise it either steps
 * through the flavor's first-time registration fragments or asks the user to confirm leaving, and
 * in every case the press is consumed.
 */
package com.garlenex.fourSecure.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.KeyEvent
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import java.io.Serializable
import java.lang.ref.WeakReference

class RegisterUserActivity : SingleFragmentActivity() {
    lateinit var mEntry: RegisterUserEntry

    /**
     * Set only in createFragment and read in onKeyDown, where an unset value throws inside the try
     * and is swallowed there.
     */
    lateinit private var mFragment: RegisterUserFragment1

    private var mFragmentWeakReference: WeakReference<CommandFragment>? = null

    var mRegisterType: RegisterType = RegisterType.VDP
        private set

    enum class RegisterUserEntry {
        LOGIN,
        PANEL_SELECTION
    }

    enum class RegisterType : Serializable {
        VDP,
        PANEL
    }

    override fun createFragment(): Fragment {
        val fragment = RegisterUserFragment1.newInstance()
        mFragmentWeakReference = WeakReference(fragment)
        mFragment = fragment
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both casts need the extras that newIntent puts in; an intent without them makes the cast
        // to a non-null type fail.
        mEntry = intent.getSerializableExtra(KEY_EXTRA_REGISTER_USER_ENTRY) as RegisterUserEntry
        mRegisterType = intent.getSerializableExtra(INTENT_EXTRA_REGISTER_TYPE) as RegisterType

        // LOGIN falls to the else branch, so only PANEL_SELECTION gets the add-equipment title.
        val actionBarTitle =
                when (mEntry) {
                    RegisterUserEntry.PANEL_SELECTION -> R.string.v2_samp_add_equipment_app
                    else -> R.string.v2_new_user
                }
        supportActionBar!!.title = getString(actionBarTitle)

        mCheckIdle = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var handled = false

        // Held-key repeats have a repeatCount above zero and go to super, so only the first press
        // is handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.repeatCount == 0) {

            if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                mDrawerLayout.closeDrawer(Gravity.END)
                handled = true
            } else {
                if (FlavorFactory.getFlavorInstance().isShowBlaupunktFirstTimeRegistration) {
                    try {
                        val regUserFragment1 = mFragment
                        val fm = supportFragmentManager!!
                        val currentFragment2 = fm.findFragmentByTag(TAG_REGISTER_USER_FRAGMENT2)
                        // The first fragment takes priority while it is attached; the second gets
                        // the key only if it is found by its tag and is visible.
                        if (regUserFragment1.isAdded) {
                            regUserFragment1.switchGuideImg()
                        } else if (currentFragment2 != null && currentFragment2.isVisible) {
                            (currentFragment2 as RegisterUserFragment2).registerKeyDown(keyCode)
                        }
                    } catch (e: Exception) {
                    }

                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("")
                    builder.setMessage(R.string.v2_wifi_wizard_exit_alert)
                    builder.setPositiveButton(R.string.v2_yes) { _, _ ->
                        this@RegisterUserActivity.finish()
                    }
                    val alertDialog = builder.create()
                    mDialogs.add(alertDialog)
                    alertDialog.show()
                }

                // Set for both branches, so this first back press never reaches the default
                // handling that would close the activity.
                handled = true
            }
        } else {
            handled = super.onKeyDown(keyCode, event)
        }

        return handled
    }

    companion object {
        const val KEY_EXTRA_REGISTER_USER_ENTRY = "register_user_entry"

        const val INTENT_EXTRA_REGISTER_TYPE = "registerType"

        /**
         * registerType defaults to VDP when a caller passes only the entry.
         */
        fun newIntent(packageContext: Context, entry: RegisterUserEntry, registerType: RegisterType = RegisterType.VDP): Intent {
            val intent = Intent(packageContext, RegisterUserActivity::class.java)
            intent.putExtra(KEY_EXTRA_REGISTER_USER_ENTRY, entry)
            intent.putExtra(INTENT_EXTRA_REGISTER_TYPE, registerType)
            return intent
        }

        // Fragment tags for the Blaupunkt first-time registration flow
        const val TAG_REGISTER_USER_FRAGMENT1 = "bp_register_user_1"
        const val TAG_REGISTER_USER_FRAGMENT2 = "bp_register_user_2"
    }
}
