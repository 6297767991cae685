/*
 * Handles the one-row dialog shown when there is no camera: row 0 opens the gallery on the
 * fragment, and any other index is ignored.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.DialogInterface

internal class GalleryOnlyDialogListener(private val mListener: RoomDetailFragmentSetupCameraButtonClosure) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, item: Int) {
        when (item) {
            0 -> mListener.mCameraButtonClickListener.sendGalleryIntent()
        }
    }
}
