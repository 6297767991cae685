/*
 * Runnable that fills an ImageView with the panel icon, preferring a stored JPEG over the
 * fragment's default drawable resource.
 */
package com.garlenex.fourSecure.mainfragment

import android.widget.ImageView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.login.PanelSelectionFragment
import java.io.File

class BRPDMainFragmentSetupDrawerInlinedLetLambda1(private val panelIconImageView: ImageView, private val fragment: BRPDMainFragment) : Runnable {
    override fun run() {
        // The file name joins the user ID and MAC ID with an underscore, so IDs u1 and m2 give
        // u1_m2.jpg.
        val fileName = String.format("%s_%s.jpg", GlobalInfo.sUserID, GlobalInfo.sMacID)
        val panelIconFile = File(PanelSelectionFragment.FILE_PATH, fileName)
        if (panelIconFile.exists()) {
            fragment.getPanelIconFromStorage(panelIconFile, panelIconImageView)
        } else {
            panelIconImageView.setImageResource(fragment.defaultPanelIconResId)
        }
    }
}
