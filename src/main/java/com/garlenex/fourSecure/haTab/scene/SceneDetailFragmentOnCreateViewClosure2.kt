/*
 * Click handler that asks the user to confirm cancelling. On Yes, it finishes the activity when no
 * scene is loaded, or otherwise refetches the current scene by its mNo. The dialog is recorded in
 * the fragment's mDialogs before it is shown.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View

import com.garlenex.fourSecure.R

internal class SceneDetailFragmentOnCreateViewClosure2(private val sceneDetailFragment: SceneDetailFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        var alertDialogBuilder = AlertDialog.Builder(sceneDetailFragment.context)
        alertDialogBuilder.setTitle("")
        alertDialogBuilder.setMessage(R.string.v2_mg_confirm_cancel)

        alertDialogBuilder.setPositiveButton(R.string.v2_yes, DialogInterface.OnClickListener { _, _ ->
            if (sceneDetailFragment.mScene == null)
                sceneDetailFragment.finishCurrentActivity()
            else
                sceneDetailFragment.doGetScene(sceneDetailFragment.mScene?.mNo)
        })
        val dialog = alertDialogBuilder.create()
        sceneDetailFragment.mDialogs.add(dialog)

        dialog.show()
        // Back or a touch outside closes the dialog with no action, since only a positive button
        // is set.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }
}
