/*
 * Keeps the address in a mutable Ref rather than a plain string, so whoever holds the Ref can
 * change it.
 */
package com.obtenor.board.activity

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

// Reloads the given url in this WebView instead of following the clicked link
class UserAgreementWebViewClient(private val url: Ref.ObjectRef<String>) : WebViewClient() {
    /**
     * url.element is read on each request. Returning true tells the WebView that this method
     * handled the load.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        view.loadUrl(url.element)
        return true
    }
}
