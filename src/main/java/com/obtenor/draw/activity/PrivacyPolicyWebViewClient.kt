package com.obtenor.draw.activity

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

/**
 * 拦截所有跳转，始终加载隐私政策页面
 */
class PrivacyPolicyWebViewClient(private val url: Ref.ObjectRef<*>) : WebViewClient() {

    override fun shouldOverrideUrlLoading(webView: WebView, webResourceRequest: WebResourceRequest): Boolean {
        webView.loadUrl(url.element as String)
        return true
    }
}
