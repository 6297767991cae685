/*
 * Runnable that sets the drawer's panel icon. It looks in the panel-selection storage folder for a
 * JPEG named after the current user ID and MAC ID, loads it through the fragment if it exists, and
 * otherwise shows the fragment's default icon.
 */
package com.garlenex.fourSecure.mainfragment

import android.widget.ImageView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.login.PanelSelectionFragment

import java.io.File

class MainFragmentSetupDrawerInlinedLetLambda1(
        private val panelIconImageView: ImageView,
        private val fragment: MainFragment
) : Runnable {

    override fun run() {
        // For example, user ID "u1" and MAC ID "m1" give the file name u1_m1.jpg.
        val file = File(PanelSelectionFragment.FILE_PATH, String.format("%s_%s.jpg", GlobalInfo.sUserID, GlobalInfo.sMacID))

        if (file.exists()) {
            fragment.getPanelIconFromStorage(file, panelIconImageView)
        } else {
            val resID = fragment.defaultPanelIconResId
            panelIconImageView.setImageResource(resID)
        }
    }
}
