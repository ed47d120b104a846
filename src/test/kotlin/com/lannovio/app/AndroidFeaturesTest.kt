/*
 * Robolectric tests of the app lock inside MainActivity. They call the JavaScript bridge by
 * reflection and find the lock overlay as root's third child. They drive the shadow biometric
 * prompt and the main looper's clock. The tests check that nothing loads before success, that
 * enabling follows biometric availability, that back finishes while locked, and that a long
 * absence relocks and then restores the last page.
 */
package com.lannovio.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.ViewGroup
import android.widget.Button

import java.time.Duration

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AndroidFeaturesTest {
    private fun MainActivity.lock(method: String, vararg args: Any): Any {
        val bridge = shadowOf(web).getJavascriptInterface("LannovioAppLock")
        // isAccessible is needed because the bridge is a private inner class; invoking its methods
        // reflectively would otherwise be refused.
        return bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /**
     * Takes a third child of root as the lock overlay, which assumes root holds two children
     * before it.
     */
    private val MainActivity.lockScreen get() = findViewById<ViewGroup>(R.id.root).run { if (childCount > 2) getChildAt(2) as ViewGroup else null }

    /**
     * Enables the lock in one activity, then launches a fresh one, so start reads the saved
     * setting.
     */
    private fun launchLocked() = launch().get().lock("setLockEnabled", true).let { launch() }

    @Test
    fun lockedStartLoadsOnlyAfterFingerprint() {
        val activity = launchLocked().get()
        assertNull(shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.lockScreen != null)

        // A cancelled prompt must leave the lock up and load nothing.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        assertNull(shadowOf(activity.web).lastLoadedUrl)

        (activity.lockScreen!!.getChildAt(2) as Button).performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(ENTRY, shadowOf(activity.web).lastLoadedUrl)
        assertNull(activity.lockScreen)
    }

    @Test
    fun pageTurnsLockOnAndOffOnlyWhereFingerprintWorks() {
        val activity = launch().get()
        assertEquals(true, activity.lock("canUseFingerprint"))
        assertEquals(true, activity.lock("setLockEnabled", true))
        assertEquals(true, activity.lock("isLockEnabled"))
        assertEquals(true, activity.lock("setLockEnabled", false))
        assertEquals(false, activity.lock("isLockEnabled"))

        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals(false, activity.lock("canUseFingerprint"))
        assertEquals(false, activity.lock("setLockEnabled", true))
        assertEquals(false, activity.lock("isLockEnabled"))
    }

    @Test
    fun backWhileLockedFinishes() {
        val activity = launchLocked().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(activity.web).goBackInvocations)
    }

    @Test
    fun returningAfterThirtySecondsLocksAndUnlockReloadsLastPage() {
        val controller = launch()
        val activity = controller.get()
        activity.lock("setLockEnabled", true)
        // Reports this page as finished with status 200, so it becomes the destination that the
        // last assertion expects to reload.
        activity.finishPage("https://example.com/my/orders", "200")

        controller.pause()
        // Ten seconds is under the 30-second threshold, so resuming must not lock.
        idle(Duration.ofSeconds(10))
        controller.resume()
        assertNull(activity.lockScreen)

        controller.pause()
        // 31 seconds is over the threshold, so resuming locks and blanks the page.
        idle(Duration.ofSeconds(31))
        controller.resume()
        assertTrue(activity.lockScreen != null)
        assertEquals("about:blank", shadowOf(activity.web).lastLoadedUrl)
        // The blank page finishing while locked must not replace the remembered destination.
        activity.finishPage("about:blank", "200")

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("https://example.com/my/orders", shadowOf(activity.web).lastLoadedUrl)
        assertFalse(activity.lockScreen != null)
    }
}
