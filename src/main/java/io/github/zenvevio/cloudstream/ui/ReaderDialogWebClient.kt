package io.github.zenvevio.cloudstream.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

/** Clears the loading flag when a page finishes; only http(s) URLs load inside the WebView. */
class ReaderDialogWebClient internal constructor(private val loading: MutableState<Boolean>) : WebViewClient() {
    override fun onPageFinished(v: WebView?, url: String?) { loading.value = false }
    /**
     * Returning true cancels the load, so a non-http(s) URL, or one with no scheme, never opens
     * here.
     */
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean =
        request.url.scheme !in setOf("http", "https")
}
