/*
 * Handles a pick from the change-image options list. It closes the dialog, looks up the tapped
 * label by its index, and compares it with the localized photo and gallery strings. A match starts
 * the adapter's camera or gallery intent.
 */
package com.garlenex.fourSecure.login

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

internal class PanelSelectionFragmentPanelListAdapterShowChangeImageOptionsDialogInlinedApplyLambda1
(private val builder: AlertDialog.Builder, private val options: ArrayList<*>, private val adapter: PanelSelectionFragment.PanelListAdapter) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {

        dialogInterface.dismiss()

        val selectedOpt = options[i] as String

        when {
            // On a device without a camera, the photo choice does nothing and shows no message.
            selectedOpt == UIHelper.getResString(R.string.v2_ha_room_take_a_photo) -> if (builder.context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                adapter.dispatchTakePictureIntent()
            }

            selectedOpt == UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery) -> adapter.sendGalleryIntent()
        }
    }
}
