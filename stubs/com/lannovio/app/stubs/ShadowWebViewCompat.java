/*
 * Stand-in for the WebView APK's message channel, which Robolectric lacks: androidx.webkit's WebViewCompat keeps each
 * web message listener and each document-start script with its origin rules, and postMessage hands a page's message
 * to the WebView's listeners of that name, as the channel does.
 */
package com.lannovio.app.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptExecutionException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewOutcomeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    public record Registration(WebView webView, String nameOrScript, Set<String> originRules,
                               WebViewCompat.WebMessageListener listener) { }

    public static final List<Registration> listeners = new ArrayList<>();
    public static final List<Registration> scripts = new ArrayList<>();

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                                WebViewCompat.WebMessageListener listener) {
        listeners.add(new Registration(webView, jsObjectName, allowedOriginRules, listener));
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        Registration registration = new Registration(webView, script, allowedOriginRules, null);
        // Only records the script; unlike WebView, nothing is ever injected into a page.
        scripts.add(registration);
        return () -> scripts.remove(registration);
    }

    /** Posts data as a page at origin would through window[jsObjectName].postMessage. */
    public static void postMessage(WebView webView, String jsObjectName, String data, String origin, boolean isMainFrame) {
        for (Registration registration : listeners) {
            // Delivers to every listener of that name whatever the origin or frame, unlike the
            // WebView channel, which passes on only messages from origins matching the listener's
            // rules.
            if (registration.webView == webView && registration.nameOrScript.equals(jsObjectName)) {
                registration.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), isMainFrame,
                    new JavaScriptReplyProxy() {
                        @Override
                        public void postMessage(String message) {
                            webView.evaluateJavascript("window." + jsObjectName + ".onmessage({data: " + JSONObject.quote(message) + "})", null);
                        }

                        @Override
                        public void postMessage(byte[] message) {
                            postMessage(new String(message));
                        }

                        @Override
                        public void executeJavaScript(String script, WebViewOutcomeReceiver<String, JavaScriptExecutionException> receiver) {
                            webView.evaluateJavascript(script, receiver::onResult);
                        }
                    });
            }
        }
    }
}
