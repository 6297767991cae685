/*
 * Picasso transformation that cuts the largest centred square from the image and draws it as an
 * anti-aliased circle on a transparent square bitmap.
 */
package com.garlenex.fourSecure.helpers

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation: crops the center square of the image into a circle
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // For a 200x100 source, size is 100, x is 50 and y is 0.
        val size = Math.min(source.width, source.height)

        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when a separate copy was made.
        if (squaredBitmap != source) {
            source.recycle()
        }

        // ARGB_8888 keeps the corners outside the circle transparent
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)

        squaredBitmap.recycle()
        return bitmap
    }

    /**
     * Picasso uses this key to tell results of this transformation apart in its cache.
     */
    override fun key(): String {
        return "circle"
    }
}
