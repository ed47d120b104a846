/*
 * Draws three green dots spaced across the view's width: one fully opaque, the others faint. Every
 * 300 ms the bright one moves one place and wraps around, but only while the view is shown.
 */
package com.lannovio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class DotsLoaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.lannovio_green)
    }
    private var litDot = 0
    private val step = object : Runnable {
        override fun run() {
            // Wraps from the last dot back to the first: 2 becomes 0.
            litDot = (litDot + 1) % DOTS
            invalidate()
            postDelayed(this, STEP_MS)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val spacing = width / DOTS.toFloat()
        // Example: a 90 by 20 view gives spacing 30 and radius 5, with centres at 15, 45 and 75.
        val radius = minOf(spacing, height.toFloat()) / 4f
        for (dot in 0 until DOTS) {
            paint.alpha = if (dot == litDot) 255 else 80
            canvas.drawCircle(spacing * (dot + 0.5f), height / 2f, radius, paint)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Removing first keeps a single chain of steps when visibility changes repeatedly, and
        // stops it when the view is hidden.
        removeCallbacks(step)
        if (isShown) postDelayed(step, STEP_MS)
    }

    private companion object {
        const val DOTS = 3
        const val STEP_MS = 300L
    }
}
