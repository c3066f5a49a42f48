/*
 * Returning true from shouldOverrideUrlLoading stops the WebView from following the clicked link,
 * so only the fixed URL is loaded.
 */
package com.obtenor.draw.activity

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 拦截所有跳转，始终加载隐私政策页面
 */
class PrivacyPolicyWebViewClient(private val url: String) : WebViewClient() {

    override fun shouldOverrideUrlLoading(webView: WebView, webResourceRequest: WebResourceRequest): Boolean {
        webView.loadUrl(url)
        return true
    }
}
