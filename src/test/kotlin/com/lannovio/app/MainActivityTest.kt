/*
 * Shared helpers used by the activity tests: launching, the web view, idling the looper and
 * finishing a page load. Robolectric tests of MainActivity's shell follow: the splash and retry
 * panel and the language read from the site cookie. They also cover pull-to-refresh and back
 * navigation. The rest cover which links stay in the WebView, file upload through a chooser with a
 * camera option, and denial of geolocation and media requests.
 */
package com.lannovio.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.time.Duration

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

const val ENTRY = "https://example.com/"

/**
 * setup runs create, start and resume; the controller is returned so tests can pause and resume
 * later.
 */
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

val Activity.web: WebView get() = findViewById(R.id.webView)

/**
 * Moves the paused main looper's clock forward by duration and runs the tasks that fall due; zero
 * runs only what is due now.
 */
fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Finishes a page load as the WebView would, the page reporting its HTTP status. */
fun MainActivity.finishPage(url: String, status: String) {
    shadowOf(web).webViewClient.onPageFinished(web, url)
    // Answers the latest evaluateJavascript call with the status string, as the page's status
    // script would.
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(status)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startsWithSplashAndRequestsEntryPage() {
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.visibility(R.id.splashOverlay))
        assertEquals(ENTRY, shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun splashFollowsSiteLanguageAndHidesAfterSuccessAndMinimumTime() {
        // Set before launch; "fa-IR" must count as Persian.
        CookieManager.getInstance().setCookie(ENTRY, "preferred_language=fa-IR")
        val persian = launch().get()
        assertEquals("تلاش مجدد", persian.text(R.id.retryButton))
        assertEquals(View.LAYOUT_DIRECTION_RTL, persian.findViewById<View>(R.id.splashOverlay).layoutDirection)

        CookieManager.getInstance().setCookie(ENTRY, "preferred_language=en")
        // created only, so that no idling has moved the clock since the splash began
        val english = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals("Couldn't connect. Check your connection.", english.text(R.id.retryMessage))
        // The load finishes at time zero. The splash must still show at 2.5 seconds and be gone by
        // 3.5.
        english.finishPage(ENTRY, "200")
        idle(Duration.ofMillis(2_500))
        assertEquals(View.VISIBLE, english.visibility(R.id.splashOverlay))
        idle(Duration.ofSeconds(1))
        assertEquals(View.GONE, english.visibility(R.id.splashOverlay))
    }

    @Test
    fun failedLoadKeepsSplashThenRetryLoadsAgain() {
        val activity = launch().get()
        // Status 500 counts as a failure, so the splash stays and the retry panel appears.
        activity.finishPage(ENTRY, "500")
        idle(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, activity.visibility(R.id.splashOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.retryPanel))

        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, activity.visibility(R.id.retryPanel))
        // Retry reloads the WebView rather than loading a URL again.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsAndStartsOffAppPathsWhereWebViewIsAtTop() {
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Read by reflection from the private mListener field, since SwipeRefreshLayout exposes no
        // getter; a renamed field would break this test.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)

        activity.web.loadUrl("https://example.com/about")
        // A non-app path at the top lets refresh start; an app path blocks it until the page
        // reports its scroll state.
        assertFalse(swipe.canChildScrollUp())
        activity.web.loadUrl("https://example.com/my/orders")
        assertTrue(swipe.canChildScrollUp())
    }

    @Test
    fun backGoesBackInHistoryAndFinishesWithout() {
        val activity = launch().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayForSiteAndPaymentHostsAndOthersGoOut() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // false means the WebView keeps the load: the site's subdomains and the payment host stay
        // inside.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, "https://shop.example.com/cart"))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, "https://www.shaparak.ir/pay"))
        // Plain http on the site's own host still goes out, as does any other origin; tel links
        // open the dialer.
        for ((url, action) in listOf("https://other.org/" to Intent.ACTION_VIEW, "http://example.com/" to Intent.ACTION_VIEW,
            "tel:+982100000000" to Intent.ACTION_DIAL)) {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action to url, started.action to started.dataString)
        }

        // Makes starting an activity fail when nothing resolves it, so the app must show its toast
        // instead.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "https://other.org/"))
        assertEquals("No app is available to handle this action.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileUploadOffersPickerAndCameraAndHandsResultsToPage() {
        val activity = launch().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        var received: Array<Uri>? = null
        // Opens the chooser, takes the intent it started and feeds the given result back.
        fun choose(resultCode: Int, data: Intent?): Intent {
            shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, { received = it }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return chooser
        }

        // OK with no data is taken as a camera capture, so the page receives the photo URI from
        // the app's file provider.
        val chooser = choose(Activity.RESULT_OK, null)
        val document = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "application/pdf", document.action to document.type)
        assertTrue(document.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single() as Intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.lannovio.app.fileprovider", photo.authority)
        assertArrayEquals(arrayOf(photo), received)

        val (one, two) = Uri.parse("content://docs/a") to Uri.parse("content://docs/b")
        choose(Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), received)
        // Several picks arrive as clipData and are passed on in order.
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        assertArrayEquals(arrayOf(one, two), received)
        // Cancelling still answers the page, with an empty array.
        choose(Activity.RESULT_CANCELED, null)
        assertArrayEquals(emptyArray<Uri>(), received)
    }

    @Test
    fun pageGeolocationAndMediaRequestsAreDenied() {
        val chrome = shadowOf(launch().get().web).webChromeClient
        var allowed: Boolean? = null
        // The prompt's callback is answered with allow set to false.
        chrome.onGeolocationPermissionsShowPrompt(ENTRY) { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)

        var denied = false
        // A request for camera and microphone must be denied rather than granted.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(ENTRY)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) = Unit
            override fun deny() { denied = true }
        })
        assertTrue(denied)
    }
}
