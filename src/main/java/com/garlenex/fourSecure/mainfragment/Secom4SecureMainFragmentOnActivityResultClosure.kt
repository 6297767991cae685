/*
 * Runnable that closes the hosting activity's drawer on its end edge; mDrawerLayout must already
 * be set up when it runs.
 */
package com.garlenex.fourSecure.mainfragment

import android.view.Gravity

import com.garlenex.fourSecure.SingleFragmentActivity

class Secom4SecureMainFragmentOnActivityResultClosure(private val parentActivity: SingleFragmentActivity) : Runnable {

    override fun run() {
        parentActivity.mDrawerLayout.closeDrawer(Gravity.END)
    }
}
