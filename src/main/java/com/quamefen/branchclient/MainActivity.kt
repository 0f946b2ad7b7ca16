package com.quamefen.branchclient

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private val TAG = "QuamefenMain"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on while POS is active
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Start the embedded Go backend service
        startGoService()

        // Configure WebView
        webView = WebView(this)
        // The WebView is built in code and becomes the whole content view.
        setContentView(webView)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true              // localStorage for settings
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            @Suppress("DEPRECATION")
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Allow mixed content (file:// → http://localhost)
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Load errors are only logged; no fallback page is shown.
                Log.e(TAG, "WebView error: ${error?.description}")
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d("WebConsole", "[${consoleMessage?.messageLevel()}] ${consoleMessage?.message()}")
                // Returning true marks the message as handled after it has been logged.
                return true
            }
        }

        // Expose a JS bridge for Android-specific features
        webView.addJavascriptInterface(WebAppBridge(this), WebAppBridge.NAME)

        // Load the POS
        webView.loadUrl("file:///android_asset/public/index.html")
    }

    private fun startGoService() {
        try {
            val intent = Intent(this, GoBackendService::class.java)
            // Runs on every onCreate, for example after a rotation. The service itself skips a
            // second launch while its monitor is alive, and it calls startForeground first, as
            // this API requires.
            startForegroundService(intent)
            Log.i(TAG, "GoBackendService started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start GoBackendService: ${e.message}", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the page history until none is left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
