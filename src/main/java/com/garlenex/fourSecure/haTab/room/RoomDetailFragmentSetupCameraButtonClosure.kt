/*
 * Handles taps on the room fragment's camera button by showing a choice dialog. When the device
 * has a camera it offers both taking a photo and choosing from the gallery; otherwise it offers
 * the gallery alone. The listener for each dialog sends the chosen row back to the fragment.
 */
package com.garlenex.fourSecure.haTab.room

import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.view.View
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class RoomDetailFragmentSetupCameraButtonClosure(val mCameraButtonClickListener: RoomDetailFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        var options = arrayOf<CharSequence>(
                UIHelper.getResString(R.string.v2_ha_room_take_a_photo),
                UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery)
        )
        // The rows here are photo first, gallery second, which must match the indices in
        // CameraOptionsDialogListener. The else branch replaces the array with the gallery row
        // alone.
        if (mCameraButtonClickListener.context!!.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            val builder = AlertDialog.Builder(mCameraButtonClickListener.context!!)

            builder.setItems(options, CameraOptionsDialogListener(this))
            builder.show()
        } else {
            options = arrayOf<CharSequence>(
                    UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery)
            )
            val builder = AlertDialog.Builder(mCameraButtonClickListener.context!!)
            builder.setItems(options, GalleryOnlyDialogListener(this))
            builder.show()
        }
    }
}
