/*
 * Holds the WebView's first load behind a full-screen biometric lock, and puts the lock back after
 * a long absence. The loaded page turns the lock on or off through a JavaScript interface, and the
 * setting is kept in private shared preferences. The host calls install, then start with the entry
 * URL and a loader, and feeds updateDestination while unlocked so the last page is known. It also
 * forwards onPause, onResume and destroy. Only a successful prompt removes the overlay from root
 * and passes the remembered destination to the loader; language() chooses Persian or English
 * texts.
 */
package com.lannovio.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class AndroidFeatures(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val root: ViewGroup,
    private val language: () -> String
) {
    private val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private var lockScreen: View? = null
    private var cancellation: CancellationSignal? = null
    /**
     * Does nothing until start stores the host's loader; only a successful unlock calls it.
     */
    private var load: (String) -> Unit = {}
    /**
     * The URL to load after unlocking. It is frozen while locked, so the about:blank load done by
     * onResume never replaces the last real page.
     */
    private var destination = ""
    /**
     * 0 means no pause was recorded; onResume resets it, so each absence is measured once.
     */
    private var pausedAt = 0L

    fun install() {
        webView.addJavascriptInterface(AppLockBridge(), LOCK_BRIDGE_NAME)
    }

    fun start(url: String, load: (String) -> Unit) {
        this.load = load
        destination = url
        // With the lock enabled, nothing is loaded here: the first load waits for authentication.
        if (isLockEnabled()) lock() else load(url)
    }

    fun updateDestination(url: String) {
        if (!isLocked()) destination = url
    }

    fun isLocked(): Boolean = lockScreen != null

    fun onPause() {
        pausedAt = SystemClock.elapsedRealtime()
    }

    fun onResume() {
        val away = SystemClock.elapsedRealtime() - pausedAt
        // Example: paused at 100000 ms and resumed at 131000 gives away 31000, which is over
        // 30000, so it locks; resuming at 110000 gives 10000 and does not. The pausedAt guard
        // skips a resume with no recorded pause, and !isLocked avoids a second prompt over a lock
        // that is already up.
        if (pausedAt > 0 && away > RELOCK_AFTER_MS && isLockEnabled() && !isLocked()) {
            // Replaces the page on screen; destination still holds the previous page, which
            // unlocking reloads.
            webView.loadUrl("about:blank")
            lock()
        }
        pausedAt = 0
    }

    fun destroy() {
        cancellation?.cancel()
        webView.removeJavascriptInterface(LOCK_BRIDGE_NAME)
    }

    private fun isLockEnabled() = preferences.getBoolean(KEY_LOCK_ENABLED, false)

    private fun lock() {
        // Reuses an overlay that is already shown, so repeated calls never stack views.
        if (lockScreen == null) lockScreen = createLockScreen().also { root.addView(it, MATCH_PARENT, MATCH_PARENT) }
        authenticate()
    }

    private fun createLockScreen(): View {
        val persian = language() == "fa"
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // A clickable overlay consumes touches, so they don't reach the WebView beneath it.
            isClickable = true
            layoutDirection = if (persian) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
            addView(ImageView(activity).apply { setImageResource(R.drawable.ic_biometric_fingerprint) })
            addView(TextView(activity).apply {
                text = if (persian) "برای ادامه، اثر انگشت خود را تأیید کنید." else "Confirm your fingerprint to continue."
                setTextColor(ContextCompat.getColor(activity, R.color.lannovio_black))
            })
            addView(Button(activity).apply {
                text = if (persian) "باز کردن قفل" else "Unlock"
                // Reopens the prompt after it was cancelled or failed, since the callback only
                // handles success.
                setOnClickListener { authenticate() }
            })
        }
    }

    private fun authenticate() {
        // Ends any open prompt first, so only one session runs; destroy cancels the same signal.
        cancellation?.cancel()
        val signal = CancellationSignal().also { cancellation = it }
        val executor = ContextCompat.getMainExecutor(activity)
        val persian = language() == "fa"
        BiometricPrompt.Builder(activity)
            .setTitle(if (persian) "قفل برنامه" else "App lock")
            .setNegativeButton(if (persian) "انصراف" else "Cancel", executor) { _, _ -> }
            .build()
            .authenticate(signal, executor, object : BiometricPrompt.AuthenticationCallback() {
                // Only success is handled; errors and rejected attempts leave the overlay up.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    cancellation = null
                    root.removeView(lockScreen)
                    lockScreen = null
                    load(destination)
                }
            })
    }

    private inner class AppLockBridge {
        @JavascriptInterface
        fun canUseFingerprint() = activity.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

        @JavascriptInterface
        fun setLockEnabled(enabled: Boolean): Boolean {
            // Enabling is refused, and nothing is saved, when no fingerprint can be used;
            // disabling is always saved. apply updates the in-memory value at once, so
            // isLockEnabled reads it right away.
            if (enabled && !canUseFingerprint()) return false
            preferences.edit().putBoolean(KEY_LOCK_ENABLED, enabled).apply()
            return true
        }

        @JavascriptInterface
        fun isLockEnabled(): Boolean = this@AndroidFeatures.isLockEnabled()
    }

    private companion object {
        const val LOCK_BRIDGE_NAME = "LannovioAppLock"
        const val PREFERENCES = "lannovio_app_lock"
        const val KEY_LOCK_ENABLED = "lock_enabled"
        const val RELOCK_AFTER_MS = 30_000L
    }
}
