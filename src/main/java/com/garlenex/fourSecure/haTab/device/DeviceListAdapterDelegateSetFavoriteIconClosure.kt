/*
 * Handles taps on a row's favorite checkbox by reading its state after the tap. Checking adds the
 * device to FavoritesCenter unless the list is full, in which case the box is unchecked again and
 * a message dialog appears; unchecking asks for confirmation before removing. Each dialog is added
 * to the fragment's mDialogs before it is shown, and the FavoritesCenter state is logged after
 * either branch.
 */
package com.garlenex.fourSecure.haTab.device

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.FavoritesCenter

internal class DeviceListAdapterDelegateSetFavoriteIconClosure(
    val delegate: DeviceListAdapterDelegate,
    val device: Device,
    val holder: DeviceListRowViewHolder
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The cast assumes the listener is set on a CheckBox; a null or any other view throws
        // here.
        val checkBox = view as CheckBox
        // A CheckBox has already toggled when its click listener runs, so checked means the user
        // just asked to add it.
        if (checkBox.isChecked()) {
            if (!FavoritesCenter.getInstace(delegate.mCommandFragment.getContext()).isListFull()) {
                FavoritesCenter.getInstace(delegate.mCommandFragment.getContext()).addToList(device)
            } else {// show a dialog that the favorite list is full
                (view as CheckBox).setChecked(false)
                val dialog: AlertDialog
                var builder: AlertDialog.Builder
                builder = AlertDialog.Builder(delegate.mCommandFragment.getContext())
                    .setTitle("")
                    .setMessage(R.string.v2_mg_max_limit_reached)
                dialog = builder.create()
                delegate.mCommandFragment.mDialogs.add(dialog)
                dialog.show()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
            }
        } else {
            // show confirmation dialog
            val dialog: AlertDialog
            var builder: AlertDialog.Builder
            builder = android.support.v7.app.AlertDialog.Builder(
                delegate.mCommandFragment.getContext()
            )
                .setTitle("")
                .setMessage(R.string.v2_mg_confirm_remove)
                .setPositiveButton(R.string.v2_yes) { _, _ ->
                    if (FavoritesCenter.getInstace(delegate.mCommandFragment.getContext())
                            .isInFavoriteList(device)
                    ) {
                        FavoritesCenter.getInstace(delegate.mCommandFragment.getContext())
                            .removeFromList(device)
                        // The adapter is refreshed only when something was actually removed.
                        delegate.mAdapter.notifyDataSetChanged()
                    }
                }
                .setOnCancelListener {
                    // Cancelling, by back key or outside touch, keeps the device in the list, so
                    // the check is restored.
                    holder.mFavoriteIcon.setChecked(true)
                }
            dialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            delegate.mCommandFragment.mDialogs.add(dialog)
            dialog.show()
        }

        // This runs right after a dialog is shown, before the user answers, so a confirmed removal
        // appears only in a later log.
        LogUtils.d(
            "climax.4secure",
            FavoritesCenter.getInstace(delegate.mCommandFragment.getContext()).toString()
        )

    }
}
