/*
 * Hosts the web app in a WebView behind a splash overlay. The overlay stays up until a main-frame
 * load ends with a 2xx status, or with no status and no recorded error, and until the minimum
 * splash time has passed; if that takes too long, the loading dots give way to a retry panel. The
 * WebViewClient keeps https links on allowed hosts inside the WebView and sends every other link
 * to outside apps. The chrome client serves file pickers through an activity-result launcher and
 * denies geolocation and media permission requests. Two web-message bridges accept only https
 * main-frame messages from allowed hosts: one feeds page scroll state into the pull-to-refresh
 * gate, and one turns base64 PDF payloads into cached files opened in PdfViewerActivity. The
 * splash flags are shared by the client callbacks, two delayed runnables and the retry button.
 * androidFeatures must be assigned before configureWebView runs, because that method installs it,
 * and its start call triggers the first load.
 */
package com.lannovio.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var splashOverlay: LinearLayout
    private lateinit var dotsLoader: DotsLoaderView
    private lateinit var retryPanel: LinearLayout
    private lateinit var retryButton: Button
    private lateinit var androidFeatures: AndroidFeatures
    /**
     * Pending WebView file-chooser callback; it is answered once, either by the result handler
     * below or with null when a newer chooser replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output URI for a camera capture, overwritten each time a chooser opens; the result handler
     * uses it only when the returned intent carries no data.
     */
    private var cameraUri: Uri? = null
    /**
     * True from startInitialLoad until completeInitialLoad; the client callbacks touch splash
     * flags and the retry timer only while it is set.
     */
    private var splashActive = true
    /**
     * Uses elapsedRealtime, so changes to the wall clock cannot stretch or shorten the minimum
     * splash time.
     */
    private var splashShownAt = 0L
    /**
     * Set only after a main-frame load passes the status check; cleared on every page start and
     * retry while the splash is active.
     */
    private var initialLoadReady = false
    private var mainFrameHttpError = false
    private var splashLanguage = ""
    private lateinit var retryMessage: TextView
    /**
     * Enabled means both WebView features exist and the listener and script were registered; ready
     * means the current app page has reported its scroll state at least once.
     */
    private var nestedScrollBridgeEnabled = false
    private var nestedScrollBridgeReady = false
    /**
     * True blocks pull-to-refresh, so an app page that has sent no report cannot trigger a
     * refresh.
     */
    private var appContentCanScrollUp = true
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fires RETRY_AFTER_MS after the latest scheduleRetryPrompt; alpha is zeroed first so the
     * panel fades in from transparent rather than flashing.
     */
    private val retryTimeout = Runnable {
        if (splashActive) {
            dotsLoader.visibility = View.GONE
            retryPanel.visibility = View.VISIBLE
            retryPanel.alpha = 0f
            retryPanel.animate().alpha(1f).setDuration(300).start()
        }
    }
    /**
     * Rechecks both flags because a page start or retry may clear initialLoadReady during the
     * delay.
     */
    private val minimumSplashCompletion = Runnable {
        if (splashActive && initialLoadReady) completeInitialLoad()
    }
    /**
     * Precedence is multi-select clipData, then a single data URI, then the camera file; a
     * cancelled or failed result always yields an empty array.
     */
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            val clipData = result.data?.clipData
            val singleUri = result.data?.data
            when {
                clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                singleUri != null -> arrayOf(singleUri)
                // A camera app writes to EXTRA_OUTPUT and usually returns no data URI, which is
                // why this branch comes last.
                cameraUri != null -> arrayOf(cameraUri!!)
                else -> emptyArray()
            }
        } else {
            emptyArray()
        }
        fileCallback?.onReceiveValue(uris)
        // Both are cleared so the next chooser starts with no stale callback or camera file.
        fileCallback = null
        cameraUri = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the layout is built so configureSplashLanguage can pick texts and direction
        // from it.
        splashLanguage = readWebsiteLanguageCookie()
        setContentView(R.layout.activity_main)
        protectContentFromSystemBars(this, findViewById(R.id.root))
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        splashOverlay = findViewById(R.id.splashOverlay)
        dotsLoader = findViewById(R.id.dotsLoader)
        retryPanel = findViewById(R.id.retryPanel)
        retryMessage = findViewById(R.id.retryMessage)
        retryButton = findViewById(R.id.retryButton)
        configureSplashLanguage()
        // The lambda reads splashLanguage at each call instead of copying the value once.
        androidFeatures = AndroidFeatures(this, webView, findViewById(R.id.root)) { splashLanguage }

        configureWebView()
        swipeRefresh.setOnRefreshListener { webView.reload() }
        // SwipeRefreshLayout asks this before starting a refresh; returning true means the content
        // can still scroll up, which blocks the refresh.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            val currentPath = runCatching { Uri.parse(webView.url.orEmpty()).path }.getOrNull()
            // App pages report their scroll state through the bridge; without it, refresh stays blocked
            if (isVueAppPath(currentPath)) {
                if (nestedScrollBridgeEnabled && nestedScrollBridgeReady) appContentCanScrollUp else true
            } else {
                // Other pages rely on the WebView's own scroll offset, where -1 means upward.
                webView.canScrollVertically(-1)
            }
        }
        retryButton.setOnClickListener { retryInitialLoad() }

        startInitialLoad()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // While the features object reports a lock, back closes the activity instead
                    // of walking WebView history.
                    androidFeatures.isLocked() -> finish()
                    webView.canGoBack() -> webView.goBack()
                    else -> finish()
                }
            }
        })
    }

    /**
     * Returns only "fa" or "en". Example: the cookie "a=1; preferred_language=fa-IR" splits into
     * pairs, yields "fa-IR", lowercases to "fa-ir" and cuts at '-' to give "fa"; a missing cookie
     * or any other value gives "en".
     */
    private fun readWebsiteLanguageCookie(): String {
        val cookie = CookieManager.getInstance()
            .getCookie(ENTRY_URL)
            .orEmpty()
        val cookies = cookie.split(';')
            .mapNotNull { pair ->
                val parts = pair.trim().split('=', limit = 2)
                // limit = 2 keeps any '=' inside a value; fragments with no '=' are dropped, and
                // toMap keeps the last of duplicate names.
                if (parts.size == 2) parts[0] to parts[1] else null
            }
            .toMap()
        // preferred_language takes precedence over user_lang.
        val language = cookies["preferred_language"]
            ?: cookies["user_lang"]
            ?: ""
        return if (language.trim().lowercase().substringBefore('-') == "fa") "fa" else "en"
    }

    /**
     * Sets the retry texts and the overlay direction from splashLanguage; typefaces change only in
     * the Persian branch.
     */
    private fun configureSplashLanguage() {
        val persian = splashLanguage == "fa"
        val welcome = findViewById<TextView>(R.id.splashWelcome)
        val message = if (persian) "اتصال برقرار نشد. اینترنت را بررسی کنید." else "Couldn't connect. Check your connection."
        val action = if (persian) "تلاش مجدد" else "Retry Again"
        val persianFont = Typeface.createFromAsset(assets, "fonts/PersianIRANYekanRegular.ttf")
        val titleFont = Typeface.createFromAsset(assets, "")
        splashOverlay.layoutDirection = if (persian) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        welcome.text = if (persian) "" else ""
        retryMessage.text = message
        retryButton.text = action
        if (persian) {
            welcome.typeface = titleFont
            retryMessage.typeface = persianFont
            retryButton.typeface = titleFont
        }
        // Both animations run toward full opacity and zero offset, so their start values come from
        // the layout.
        findViewById<DrawLoaderView>(R.id.drawLoader).animate()
            .alpha(1f).setStartDelay(500).setDuration(450).start()
        welcome.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(1_000)
            .setDuration(700)
            .start()
    }

    /**
     * Resets every splash flag, shows the overlay with the dots, starts the retry timer and lets
     * androidFeatures decide the URL actually loaded.
     */
    private fun startInitialLoad() {
        splashActive = true
        mainFrameHttpError = false
        initialLoadReady = false
        splashShownAt = SystemClock.elapsedRealtime()
        splashOverlay.visibility = View.VISIBLE
        retryPanel.visibility = View.GONE
        dotsLoader.visibility = View.VISIBLE
        scheduleRetryPrompt()
        androidFeatures.start(ENTRY_URL) { destination -> webView.loadUrl(destination) }
    }

    /**
     * Unlike startInitialLoad, this leaves splashActive and overlay visibility unchanged, because
     * the retry panel only appears while the splash is still up.
     */
    private fun retryInitialLoad() {
        webView.stopLoading()
        mainFrameHttpError = false
        initialLoadReady = false
        splashShownAt = SystemClock.elapsedRealtime()
        retryPanel.visibility = View.GONE
        dotsLoader.visibility = View.VISIBLE
        scheduleRetryPrompt()
        // Reloads the current page if one exists; otherwise the entry URL is loaded directly,
        // bypassing androidFeatures.start.
        if (webView.url.isNullOrBlank()) webView.loadUrl(ENTRY_URL) else webView.reload()
    }

    /**
     * Removing first keeps at most one pending prompt, so each call restarts the full ten-second
     * window.
     */
    private fun scheduleRetryPrompt() {
        mainHandler.removeCallbacks(retryTimeout)
        mainHandler.postDelayed(retryTimeout, RETRY_AFTER_MS)
    }

    /**
     * Example: shown at 1,000 ms, now 2,200 ms, so remaining is 3,000 − 1,200 = 1,800 ms and the
     * completion is posted; now 4,500 ms gives −500, so it completes at once.
     */
    private fun completeAfterMinimumSplashTime() {
        val remaining = MIN_SPLASH_MS - (SystemClock.elapsedRealtime() - splashShownAt)
        mainHandler.removeCallbacks(minimumSplashCompletion)
        if (remaining <= 0) completeInitialLoad()
        else mainHandler.postDelayed(minimumSplashCompletion, remaining)
    }

    /**
     * Returns early once the splash is gone, so repeated calls from the runnable or the direct
     * path are harmless.
     */
    private fun completeInitialLoad() {
        if (!splashActive) return
        splashActive = false
        mainHandler.removeCallbacks(retryTimeout)
        splashOverlay.animate().alpha(0f).setDuration(180).withEndAction {
            splashOverlay.visibility = View.GONE
            // Alpha is restored because startInitialLoad later only sets visibility; otherwise the
            // overlay would come back invisible.
            splashOverlay.alpha = 1f
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Remote debugging of page content is turned off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // https pages cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            userAgentString = "$userAgentString"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted for this WebView only.
            setAcceptThirdPartyCookies(webView, true)
        }

        // Listeners and the document-start script are registered here, before startInitialLoad
        // issues the first load.
        configureNestedScrollRefreshBridge()
        configureNativePdfBridge()
        androidFeatures.install()

        webView.webViewClient = object : WebViewClient() {
            // Both overloads, the request-based one and the older string one, go through routeUrl;
            // returning false keeps the navigation inside the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return routeUrl(request.url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return routeUrl(Uri.parse(url))
            }

            // Each page start re-enables refresh and resets the scroll gate. Non-app paths count
            // as ready because they use canScrollVertically, while app paths wait for their first
            // bridge message.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                swipeRefresh.isEnabled = true
                val currentPath = runCatching { Uri.parse(url).path }.getOrNull()
                nestedScrollBridgeReady = !isVueAppPath(currentPath)
                appContentCanScrollUp = false
                if (splashActive) {
                    mainFrameHttpError = false
                    initialLoadReady = false
                    // During the splash, every redirect or new main-frame start clears the load
                    // flags and gets a fresh retry window.
                    scheduleRetryPrompt()
                }
            }

            // onPageFinished also fires after failed loads, so success is judged from the
            // Navigation Timing responseStatus, which the script returns as -1 when unavailable.
            override fun onPageFinished(view: WebView, url: String) {
                androidFeatures.updateDestination(url)
                swipeRefresh.isRefreshing = false
                if (splashActive) {
                    view.evaluateJavascript(
                        "(function(){var n=performance.getEntriesByType('navigation')[0];return n&&typeof n.responseStatus==='number'?n.responseStatus:-1;})()"
                    ) { status ->
                        val code = status?.toIntOrNull() ?: -1
                        // Examples: 200 succeeds; 404 fails; -1 with no recorded error succeeds;
                        // -1 after onReceivedError fails.
                        val success = code in 200..299 || (code < 0 && !mainFrameHttpError)
                        if (success && !mainFrameHttpError) {
                            initialLoadReady = true
                            completeAfterMinimumSplashTime()
                        }
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // Only main-frame failures during the splash count; broken subresources never hold
                // the overlay.
                if (request.isForMainFrame && splashActive) mainFrameHttpError = true
                if (request.isForMainFrame) swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (request.isForMainFrame && splashActive) mainFrameHttpError = true
                if (request.isForMainFrame) swipeRefresh.isRefreshing = false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // The previous request is answered with null before it is replaced, since WebView
                // waits on each callback.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback

                val documentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = params?.acceptTypes?.firstOrNull { it.isNotBlank() } ?: "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                }
                // Also overwrites cameraUri; it returns null when the external pictures directory
                // is unavailable, and the chooser then offers documents only.
                val cameraIntent = createCameraIntent()
                val chooser = Intent.createChooser(documentIntent, "Select file").apply {
                    if (cameraIntent != null) {
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                    }
                }
                fileChooser.launch(chooser)
                // Returning true tells WebView the callback will be answered later by the result
                // handler.
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback?
            ) {
                // Denies the request without retaining the decision, so each later request reaches
                // this method again.
                callback?.invoke(origin, false, false)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                request.deny()
            }
        }
    }

    /**
     * Needs both features: the listener receives the reports and the document-start script
     * produces them. A RuntimeException from either call leaves the bridge disabled, and app pages
     * then keep refresh blocked.
     */
    private fun configureNestedScrollRefreshBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            nestedScrollBridgeEnabled = false
            return
        }
        try {
            WebViewCompat.addWebMessageListener(
                webView,
                SCROLL_BRIDGE_NAME,
                TRUSTED_ORIGIN_RULES
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame || sourceOrigin.scheme != "https" || !isAllowedHost(sourceOrigin.host)) return@addWebMessageListener
                val payload = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
                // Messages without app:true are ignored, as are messages with unparseable JSON.
                if (!payload.optBoolean("app", false)) return@addWebMessageListener
                val currentPath = runCatching { Uri.parse(webView.url.orEmpty()).path }.getOrNull()
                // Reports arriving while the WebView is on a non-app path are dropped, so they
                // cannot affect the canScrollVertically path.
                if (isVueAppPath(currentPath)) {
                    nestedScrollBridgeReady = true
                    // A missing canScrollUp field defaults to true, which blocks refresh.
                    appContentCanScrollUp = payload.optBoolean("canScrollUp", true)
                }
            }
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                NESTED_SCROLL_SCRIPT,
                TRUSTED_ORIGIN_RULES
            )
            nestedScrollBridgeEnabled = true
        } catch (_: RuntimeException) {
            nestedScrollBridgeEnabled = false
        }
    }

    /**
     * Receives PDF payloads from allowed main-frame https pages, writes them to the cache and
     * opens the viewer. Feature absence or a RuntimeException from registration leaves it
     * inactive.
     */
    private fun configureNativePdfBridge() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        try {
            WebViewCompat.addWebMessageListener(
                webView,
                PDF_BRIDGE_NAME,
                TRUSTED_ORIGIN_RULES
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame || sourceOrigin.scheme != "https" || !isAllowedHost(sourceOrigin.host)) {
                    return@addWebMessageListener
                }
                val payload = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                    ?: return@addWebMessageListener
                if (payload.optString("type") != "open-pdf") return@addWebMessageListener
                val encoded = payload.optString("data")
                // Checked before decoding: 33,554,432 base64 chars decode to at most 25,165,824
                // bytes, or 24 MiB.
                if (encoded.isBlank() || encoded.length > MAX_PDF_BASE64_CHARS) {
                    runOnUiThread {
                        Toast.makeText(this, "This PDF is too large to open in the app.", Toast.LENGTH_LONG).show()
                    }
                    return@addWebMessageListener
                }

                // Decoding and file I/O run on a new thread; every UI action is posted back
                // through runOnUiThread.
                Thread {
                    try {
                        // Malformed base64 throws IllegalArgumentException, which lands in the
                        // catch below like the header check.
                        val bytes = Base64.decode(encoded, Base64.DEFAULT)
                        // Reject anything that does not start with the expected file header
                        if (bytes.size < 5 || !bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) {
                            throw IllegalArgumentException("Invalid PDF data")
                        }

                        val directory = File(cacheDir, "billing-pdfs").apply { mkdirs() }
                        // Each open purges cached PDFs older than 24 h; listFiles returns null if
                        // the directory could not be created.
                        directory.listFiles()?.filter {
                            System.currentTimeMillis() - it.lastModified() > PDF_CACHE_TTL_MS
                        }?.forEach { it.delete() }

                        // The timestamp plus a random UUID keeps concurrent opens from writing to
                        // the same file.
                        val file = File(directory, "${System.currentTimeMillis()}-${UUID.randomUUID()}.pdf")
                        file.writeBytes(bytes)
                        val rawName = payload.optString("filename")
                        // Keeps only the last segment after either separator, capped at 120 chars;
                        // for example "a/b\c.pdf" becomes "c.pdf".
                        val safeName = rawName.substringAfterLast('/').substringAfterLast('\\').take(120)
                        val displayName = safeName.ifBlank { "Document.pdf" }

                        runOnUiThread {
                            startActivity(Intent(this, PdfViewerActivity::class.java).apply {
                                // The viewer receives a path to the cached file, not the bytes
                                // themselves.
                                putExtra("com.lannovio.app.extra.PDF_FILE_PATH", file.absolutePath)
                                putExtra("", displayName)
                                putExtra("com.lannovio.app.extra.PDF_LANGUAGE", payload.optString("language", ""))
                            })
                        }
                    } catch (_: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, "Could not open this PDF.", Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Exact match or a trailing slash, so "/my/orders" counts but "/mystuff" does not; the page
     * script's regex applies the same rule.
     */
    private fun isVueAppPath(path: String?): Boolean {
        return path == "/my" || path?.startsWith("/my/") == true ||
            path == "/realestate" || path?.startsWith("/realestate/") == true
    }

    /**
     * Returns true when the URL is handled outside the WebView. tel opens the dialer, and only
     * https on an allowed host stays inside, so http on the same host goes outside.
     */
    private fun routeUrl(uri: Uri): Boolean {
        return when (val scheme = uri.scheme?.lowercase(Locale.US)) {
            "tel" -> launchExternalIntent(Intent(Intent.ACTION_DIAL, uri))
            "https", "http" -> {
                // An http(s) URI without a host is consumed and nothing is opened.
                val host = uri.host?.lowercase(Locale.US) ?: return true
                if (scheme == "https" && isAllowedHost(host)) false
                else launchExternalIntent(Intent(Intent.ACTION_VIEW, uri))
            }
            else -> launchExternalIntent(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Always returns true, even when no app matches, so the WebView never loads the URL itself.
     */
    private fun launchExternalIntent(intent: Intent): Boolean {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            val message = if (splashLanguage == "fa") "برنامه\u200cای برای انجام این کار پیدا نشد." else "No app is available to handle this action."
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    private fun isAllowedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        // The leading-dot suffix check means "a.example.com" matches but "notexample.com" does
        // not.
        val isLannovio = host == "example.com" || host.endsWith(".example.com")
        // Payment hosts follow the same rule: an exact match or any subdomain.
        val isPaymentHost = PAYMENT_HOSTS.any { host == it || host.endsWith(".$it") }
        return isLannovio || isPaymentHost
    }

    /**
     * Returns a capture intent whose output is a FileProvider URI in app-specific storage; the
     * camera app creates the file, and the grant flags let it write there.
     */
    private fun createCameraIntent(): Intent? {
        val imageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
        val photo = File(imageDirectory, "${SimpleDateFormat("", Locale.US).format(Date())}.jpg")
        cameraUri = FileProvider.getUriForFile(this, "com.lannovio.app.fileprovider", photo)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    override fun onPause() {
        // isInitialized guards against a lifecycle call arriving before onCreate assigned the
        // field.
        if (::androidFeatures.isInitialized) androidFeatures.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::androidFeatures.isInitialized) androidFeatures.onResume()
    }

    /**
     * Both runnables are removed so neither touches views after destroy; the WebView is stopped,
     * then destroyed before super.
     */
    override fun onDestroy() {
        if (::androidFeatures.isInitialized) androidFeatures.destroy()
        mainHandler.removeCallbacks(retryTimeout)
        mainHandler.removeCallbacks(minimumSplashCompletion)
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val ENTRY_URL = "https://example.com/"
        /**
         * Ten seconds after the latest main-frame start or retry without completion, the retry
         * panel appears.
         */
        private const val RETRY_AFTER_MS = 10_000L
        private const val MIN_SPLASH_MS = 3_000L
        private val PAYMENT_HOSTS = setOf("shaparak.ir", "zarinpal.com", "pay.ir")
        /**
         * Must stay equal to the window.LannovioScrollState name the page script reads, or the
         * script exits early.
         */
        private const val SCROLL_BRIDGE_NAME = "LannovioScrollState"
        private const val PDF_BRIDGE_NAME = ""
        /**
         * 32 Mi base64 characters; see the size check in configureNativePdfBridge.
         */
        private const val MAX_PDF_BASE64_CHARS = 33_554_432
        /**
         * 24 hours in milliseconds, which is 86,400,000.
         */
        private const val PDF_CACHE_TTL_MS = 24L * 60L * 60L * 1000L
        /**
         * WebViewCompat origin-rule syntax: the bare host plus a wildcard covering any of its
         * subdomains.
         */
        private val TRUSTED_ORIGIN_RULES =
            setOf("https://example.com", "https://*.example.com")

        /**
         * Runs in the top frame only and posts {app:true, canScrollUp} whenever the value changes,
         * and also when forced on touchstart, touchend, touchcancel and DOMContentLoaded. On
         * touchstart it collects the touched element's ancestors plus the main content and root
         * elements, and canScrollUp is true when a scrollable element in that chain, or the
         * document scroller, sits more than 1 px from its top.
         */
        private val NESTED_SCROLL_SCRIPT = """
(() => {
  if (window !== window.top) return;
  const bridge = window.LannovioScrollState;
  if (!bridge || typeof bridge.postMessage !== 'function') return;
  const isAppPath = () => /^\/(my|realestate)(\/|$)/.test(location.pathname);
  let activePath = [];
  let gestureActive = false;
  let lastValue = null;
  const defaultPath = () => [
    document.querySelector('#realestate-main-content') || document.querySelector('main'),
    document.scrollingElement,
    document.documentElement,
    document.body
  ].filter(Boolean);
  const isScrollable = (el) => {
    if (!(el instanceof Element)) return false;
    const style = getComputedStyle(el);
    return /^(auto|scroll|overlay)$/.test(style.overflowY) && el.scrollHeight > el.clientHeight + 1;
  };
  const publish = (force = false) => {
    if (!isAppPath()) return;
    const canScrollUp = activePath.some((el) => isScrollable(el) && el.scrollTop > 1) ||
      (document.scrollingElement && document.scrollingElement.scrollTop > 1);
    if (!force && canScrollUp === lastValue) return;
    lastValue = canScrollUp;
    bridge.postMessage(JSON.stringify({ app: true, canScrollUp }));
  };
  const begin = (event) => {
    if (!isAppPath()) return;
    gestureActive = true;
    const path = typeof event.composedPath === 'function' ? event.composedPath() : [];
    let node = path.find((item) => item instanceof Element) || event.target;
    activePath = [];
    while (node instanceof Element) {
      activePath.push(node);
      node = node.parentElement;
    }
    activePath.push(document.querySelector('#realestate-main-content') || document.querySelector('main'));
    activePath.push(document.documentElement, document.body);
    lastValue = null;
    publish(true);
  };
  const update = () => { if (activePath.length) publish(); };
  const end = () => {
    publish(true);
    gestureActive = false;
  };
  activePath = defaultPath();
  if (isAppPath()) publish(true);
  document.addEventListener('DOMContentLoaded', () => {
    if (!gestureActive) {
      activePath = defaultPath();
      publish(true);
    }
  }, { once: true });
  document.addEventListener('touchstart', begin, { capture: true, passive: true });
  document.addEventListener('touchmove', update, { capture: true, passive: true });
  document.addEventListener('scroll', update, true);
  document.addEventListener('touchend', end, true);
  document.addEventListener('touchcancel', end, true);
})();
""".trimIndent()
    }
}
