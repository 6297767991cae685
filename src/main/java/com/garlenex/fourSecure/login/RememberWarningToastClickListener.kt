/*
 * Click listener that shows a fixed text as a toast through UIHelper.
 */
package com.garlenex.fourSecure.login

import android.view.View

import com.garlenex.fourSecure.helpers.UIHelper

internal object RememberWarningToastClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        UIHelper.showToast("121212")
    }
}
