/*
 * Draws a green, round-capped arc starting at the top. Its sweep grows from 0 to 360 degrees every
 * 1.4 seconds and then restarts. The animator runs only while the view is attached to a window.
 */
package com.lannovio.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class DrawLoaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.lannovio_green)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 6f * resources.displayMetrics.density
    }
    private var sweep = 0f
    private val grow = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1_400
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            sweep = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Half the stroke lies outside the arc's path, so insetting by the full width keeps the
        // round caps inside the view's bounds.
        val inset = paint.strokeWidth
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, sweep, false, paint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        grow.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling first stops updates from invalidating a detached view.
        grow.cancel()
        super.onDetachedFromWindow()
    }
}
