/*
 * Robolectric tests of the page bridges that MainActivity registers through androidx.webkit, using
 * the stubbed WebViewCompat to deliver messages. The first is the scroll-state script and listener
 * that decide when pull-to-refresh may start. The second is the open-pdf message, which writes
 * base64 data to the cache and starts PdfViewerActivity. Last, PdfViewerActivity itself renders a
 * small two-page PDF.
 */
package com.lannovio.app

import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lannovio.app.stubs.ShadowWebViewCompat

import java.io.File

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A minimal PDF: a page tree with a 200 by 300 MediaBox and two page objects that inherit it.
 */
private const val TWO_PAGES = "%PDF-1.4\n" +
    "1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 /MediaBox [0 0 200 300] >> endobj\n" +
    "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n" +
    "3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF\n"

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    /**
     * The filename carries a parent-directory prefix. The tests expect the viewer to get
     * "bill.pdf" and the file to land directly in billing-pdfs.
     */
    private fun MainActivity.postPdf(data: String) = ShadowWebViewCompat.postMessage(
        web, "", JSONObject(mapOf("type" to "open-pdf", "data" to data, "filename" to "../bill.pdf", "language" to "fa")).toString(),
        "https://example.com", true
    )

    /** The PDF bridge decodes and writes on its own thread and answers on the main one. */
    private fun awaitMain(done: () -> Boolean) {
        // Polls up to 300 times, 10 ms apart, running the main looper each time: about three
        // seconds before failing.
        for (attempt in 1..300) if (done()) return else Thread.sleep(10).also { idle() }
        fail("the PDF bridge did not answer")
    }

    private fun viewer(path: String, language: String) = Robolectric.buildActivity(
        PdfViewerActivity::class.java,
        Intent().putExtra("com.lannovio.app.extra.PDF_FILE_PATH", path).putExtra("", "bill.pdf")
            .putExtra("com.lannovio.app.extra.PDF_LANGUAGE", language)
    ).setup().get()

    @Test
    fun scrollBridgeLetsAppPageDecideWhenRefreshStarts() {
        val activity = launch().get()
        // single also checks that exactly one script was registered for this WebView.
        val script = ShadowWebViewCompat.scripts.single { it.webView() == activity.web }
        assertEquals(setOf("https://example.com", "https://*.example.com"), script.originRules())
        assertTrue(script.nameOrScript().contains("window.LannovioScrollState"))

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val url = "https://example.com/my/orders"
        activity.web.loadUrl(url)
        // Starting an app path makes the page count as scrolled until it reports otherwise.
        shadowOf(activity.web).webViewClient.onPageStarted(activity.web, url, null)
        assertTrue(swipe.canChildScrollUp())
        fun post(canScrollUp: Boolean, origin: String = "https://example.com", mainFrame: Boolean = true) =
            ShadowWebViewCompat.postMessage(activity.web, "LannovioScrollState", """{"app":true,"canScrollUp":$canScrollUp}""", origin, mainFrame)

        post(false)
        assertFalse(swipe.canChildScrollUp())
        // A message from a subframe or a foreign origin must be ignored. The stub delivers both,
        // so the refusal comes from the activity itself.
        post(true, mainFrame = false)
        post(true, origin = "https://other.org")
        assertFalse(swipe.canChildScrollUp())
        // A subdomain matches the wildcard rule and is accepted.
        post(true, origin = "https://shop.example.com")
        assertTrue(swipe.canChildScrollUp())
    }

    @Test
    fun pdfFromTrustedPageOpensViewerAndOldFilesAreDeleted() {
        val activity = launch().get()
        val old = File(activity.cacheDir, "billing-pdfs/old.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-") }
        // Back-dated 25 hours, so the next PDF's cleanup must delete it.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000)

        activity.postPdf(Base64.encodeToString(TWO_PAGES.toByteArray(), Base64.DEFAULT))
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, started.component!!.className)
        assertEquals("bill.pdf", started.getStringExtra(""))
        assertEquals("fa", started.getStringExtra("com.lannovio.app.extra.PDF_LANGUAGE"))
        val file = File(started.getStringExtra("com.lannovio.app.extra.PDF_FILE_PATH")!!)
        assertEquals(File(activity.cacheDir, "billing-pdfs"), file.parentFile)
        assertEquals(TWO_PAGES, file.readText())
        assertFalse(old.exists())
    }

    @Test
    fun pdfThatIsNotPdfOrTooLargeGivesToastAndNoViewer() {
        val activity = launch().get()
        activity.postPdf(Base64.encodeToString("<html>bill</html>".toByteArray(), Base64.DEFAULT))
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Could not open this PDF.", ShadowToast.getTextOfLatestToast())

        // One more than 32 × 1024 × 1024 characters. The toast is checked without awaitMain, so
        // this refusal must happen synchronously.
        activity.postPdf("A".repeat(33_554_433))
        assertEquals("This PDF is too large to open in the app.", ShadowToast.getTextOfLatestToast())
        // Null also shows that the earlier non-PDF message started no viewer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun viewerShowsEveryPageUnderItsNameInTheGivenLanguage() {
        val file = File.createTempFile("bill", ".pdf").apply { writeText(TWO_PAGES) }
        val english = viewer(file.path, "en")
        assertEquals("bill.pdf", english.supportActionBar!!.title)
        // The content's first child is the ScrollView, whose LinearLayout holds one ImageView per
        // page.
        val scroll = english.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
        assertEquals(2, (scroll.getChildAt(0) as LinearLayout).childCount)
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.window.decorView.layoutDirection)
        assertEquals(View.LAYOUT_DIRECTION_RTL, viewer(file.path, "fa").window.decorView.layoutDirection)

        // A missing file must give the toast and finish the viewer.
        val missing = viewer(File(file.parent, "gone.pdf").path, "en")
        assertEquals("Could not open this PDF.", ShadowToast.getTextOfLatestToast())
        assertTrue(missing.isFinishing)
    }
}
