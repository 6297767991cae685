package com.garlenex.fourSecure.helpers

import android.widget.Toast

import com.garlenex.fourSecure.MyApplication

// replaces the toast on screen with the new message
internal class UIHelperShowToastClosure(private val message: String?) : Runnable {

    override fun run() {
        UIHelper.sCurrentToast?.cancel()
        val toast = Toast.makeText(MyApplication.instance, message, Toast.LENGTH_SHORT)
        UIHelper.sCurrentToast = toast
        toast.show()
    }
}
