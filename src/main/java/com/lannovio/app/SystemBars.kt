/*
 * Makes the activity draw edge to edge, then pads the view by the system bars' insets each time
 * insets arrive, so its content sits clear of those bars.
 */
package com.lannovio.app

import android.app.Activity
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

fun protectContentFromSystemBars(activity: Activity, view: View) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    ViewCompat.setOnApplyWindowInsetsListener(view) { padded, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        padded.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
}
