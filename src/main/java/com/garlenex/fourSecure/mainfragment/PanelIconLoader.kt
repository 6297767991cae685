/*
 * Runnable that fills a panel icon view with a stored JPEG for the current user and panel when
 * that file exists, and with the fragment's default resource otherwise.
 */
package com.garlenex.fourSecure.mainfragment

import android.widget.ImageView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.login.PanelSelectionFragment
import java.io.File

class PanelIconLoader(private val panelIconImageView: ImageView, private val fragment: GXMainFragment) : Runnable {

    override fun run() {
        // Check if panel icon image exist in storage, otherwise use the default icon
        val fileName = String.format("%s_%s.jpg", GlobalInfo.sUserID, GlobalInfo.sMacID)
        val file = File(PanelSelectionFragment.FILE_PATH, fileName)
        if (file.exists()) {
            fragment.getPanelIconFromStorage(file, panelIconImageView)
        } else {
            panelIconImageView.setImageResource(fragment.defaultPanelIconResId)
        }
    }
}
