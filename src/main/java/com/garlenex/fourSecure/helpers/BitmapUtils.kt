package com.garlenex.fourSecure.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * scaling, alpha and local storage of panel icon bitmaps
 */
object BitmapUtils {

    interface OnSavedListener {
        fun onSuccess(path: String)
    }

    /**
     * @return a new bitmap of the given size (a copy of the source when the size is not known yet)
     */
    fun getScaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0) {
            return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * writes the bitmap as a JPEG to dir/fileName, then tells the listener the file path
     */
    fun saveToStorage(bitmap: Bitmap, dir: String, fileName: String, listener: OnSavedListener) {
        val directory = File(dir)
        if (!directory.exists() && !directory.mkdirs()) {
            LogUtils.e("climax.4secure", "[BitmapUtils] cannot create directory $dir")
            return
        }

        val file = File(directory, fileName)
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        } catch (e: IOException) {
            Helper.logExecptionStackTrace(e)
            return
        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                Helper.logExecptionStackTrace(e)
            }
        }

        LogUtils.d("climax.4secure", "[BitmapUtils] saved " + file.absolutePath)
        listener.onSuccess(file.absolutePath)
    }

    fun loadFromStorage(file: File): Bitmap? {
        if (!file.exists()) {
            return null
        }
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * @param alpha 0 (transparent) to 255 (opaque)
     * @return a copy of the bitmap drawn with the given alpha
     */
    fun getTransparentBitmap(bitmap: Bitmap, alpha: Int): Bitmap? {
        return try {
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            val paint = Paint()
            paint.alpha = alpha.coerceIn(0, 255)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
            result
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
            null
        }
    }

    fun deleteFromStorage(dir: String, fileName: String) {
        val file = File(dir, fileName)
        if (file.exists() && !file.delete()) {
            LogUtils.w("climax.4secure", "[BitmapUtils] cannot delete " + file.absolutePath)
        }
    }
}
