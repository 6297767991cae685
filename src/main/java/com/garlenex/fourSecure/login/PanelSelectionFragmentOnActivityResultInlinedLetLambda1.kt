/*
 * Runs after a scaled panel image is saved. It frees both the original and the scaled bitmap,
 * clears the shared reference, and redraws the panel list.
 */
package com.garlenex.fourSecure.login

import android.graphics.Bitmap
import android.widget.ImageView

import com.garlenex.fourSecure.helpers.BitmapUtils

import java.util.concurrent.atomic.AtomicReference

internal class PanelSelectionFragmentOnActivityResultInlinedLetLambda1(private val scaledBitmap: Bitmap,
                                  private val imageView: ImageView,
                                  private val owner: PanelSelectionFragment,
                                  private val bitmapRef: AtomicReference<Bitmap?>) : BitmapUtils.OnSavedListener {

    override fun onSuccess(path: String) {
        // This expects bitmapRef to still hold a bitmap. It is set to null after recycling so the
        // reference stops pointing at a freed bitmap.
        bitmapRef.get()!!.recycle()
        bitmapRef.set(null)
        scaledBitmap.recycle()
        owner.mPanelsAdapter!!.notifyDataSetChanged()
    }
}
