/*
 * Stand-in for the WebView APK's feature list, which Robolectric lacks: androidx.webkit's WebViewFeature answers
 * that the web message listener and document-start scripts are supported, as an up-to-date WebView does.
 */
package com.lannovio.app.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every other feature reports unsupported here, whatever the installed WebView would answer.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature) || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
    }
}
