/*
 * Runnable that sets the drawer's panel icon. The file name is built from GlobalInfo.sUserID and
 * GlobalInfo.sMacID, so "u1" and "m2" give "u1_m2.jpg" under PanelSelectionFragment.FILE_PATH. If
 * that file exists, the fragment loads it into the view; otherwise the view gets the default icon
 * resource.
 */
package com.garlenex.fourSecure.GspMainFragment

import android.widget.ImageView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.login.PanelSelectionFragment
import java.io.File

internal class GspMainFragmentSetupDrawerInlinedLetLambda1(private val panelIconImageView: ImageView, private val gspMainFragment: GspMainFragment) : Runnable {
    override fun run() {
        val fileName = String.format("%s_%s.jpg", GlobalInfo.sUserID, GlobalInfo.sMacID)
        val file = File(PanelSelectionFragment.FILE_PATH, fileName)
        if (file.exists()) {
            gspMainFragment.getPanelIconFromStorage(file, panelIconImageView)
        } else {
            panelIconImageView.setImageResource(gspMainFragment.getDefaultPanelIconResId())
        }
    }
}
