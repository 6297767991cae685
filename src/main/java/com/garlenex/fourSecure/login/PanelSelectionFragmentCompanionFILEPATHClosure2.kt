/*
 * Gives the absolute path of the app's external Pictures files directory, throwing if Android
 * reports none.
 */
package com.garlenex.fourSecure.login

import android.os.Environment

import com.garlenex.fourSecure.MyApplication

internal object PanelSelectionFragmentCompanionFILEPATHClosure2 : () -> String {
    override fun invoke(): String {
        return MyApplication.getInstance().applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath
    }
}
