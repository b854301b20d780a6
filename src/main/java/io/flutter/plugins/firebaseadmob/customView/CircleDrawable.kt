/*
 * Paints a bitmap as a circle that fills the shorter side of the bounds, with an optional white
 * ring on top. The shader is rescaled on every draw, alpha applies to both paints, and the colour
 * filter applies only to the image.
 */
package io.flutter.plugins.firebaseadmob.customView

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Draws the bitmap cropped to a circle in its bounds, inside a white border of borderWidth pixels.
 */
class CircleDrawable(private val bitmap: Bitmap, private val borderWidth: Float) : Drawable() {

    private val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = this@CircleDrawable.shader }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        color = Color.WHITE
    }

    override fun draw(canvas: Canvas) {
        val size = minOf(bounds.width(), bounds.height()).toFloat()
        if (size <= 0f) return
        // Scales the bitmap's shorter side to the circle and centres it in the bounds.
        val scale = size / minOf(bitmap.width, bitmap.height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        // E.g. bounds 100x80 and a 200x100 bitmap: size 80, scale 0.8, so the bitmap becomes
        // 160x80 and is shifted until its centre sits on the bounds' centre.
        matrix.postTranslate(bounds.exactCenterX() - bitmap.width * scale / 2, bounds.exactCenterY() - bitmap.height * scale / 2)
        // The matrix is set again on each draw because the bounds can change between draws.
        shader.setLocalMatrix(matrix)
        val radius = size / 2
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
        if (borderWidth > 0) {
            // A stroke straddles its path, so pulling the ring in by half its width keeps it
            // inside the circle: radius 40 and width 4 put the path at 38, covering 36 to 40.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - borderWidth / 2, borderPaint)
        }
    }

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        borderPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the image is filtered; the border stays white.
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
