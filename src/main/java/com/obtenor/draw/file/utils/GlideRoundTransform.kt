/*
 * Glide bitmap transformation that redraws an image onto a same-size ARGB_8888 bitmap with rounded
 * corners of the given radius in pixels. transform hands the work to roundCrop, which reuses a
 * pooled bitmap when one is available and paints the source through a clamped shader.
 */
package com.obtenor.draw.file.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

class GlideRoundTransform(context: Context, private var radius: Int) :
    BitmapTransformation(context) {
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // outWidth and outHeight are ignored, so the result always keeps the source's dimensions.
        return roundCrop(pool, toTransform)
    }

    private fun roundCrop(pool: BitmapPool, source: Bitmap): Bitmap {
        val result = pool.get(source.width, source.height, Bitmap.Config.ARGB_8888)
            ?: Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint()
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val rectF = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        // Only the area inside the rounded rectangle is painted, so radius 0 copies the whole
        // source.
        canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)
        return result
    }

    override fun getId(): String {
        return GlideRoundTransform::class.java.name
    }
}
