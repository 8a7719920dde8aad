/*
 * Shows the news site full screen in a WebView. It opens the article named by the notification's
 * article_id extra, or a gallery page when there is none. onCreate sets up the window and the
 * WebView before loading. onKeyDown relies on webView being set there.
 */
package ro.zalnedex.newsletter

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

class FullscreenActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState)

        try {
            // supportActionBar can be null, and the safe call then skips hiding.
            supportActionBar?.hide();
        } catch (e: NullPointerException){}
        setContentView(R.layout.webview)
        println("DEVTEAM_DEBUG: Starting")
        webView = findViewById<View>(R.id.webview) as WebView
        webView.webChromeClient = WebChromeClient()
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.loadsImagesAutomatically = true
        webView.settings.pluginState = WebSettings.PluginState.ON
        // The extra is absent when the activity is launched other than through FCMService's
        // PendingIntent.
        val articleID = intent.extras?.getString("article_id")
        if ( articleID != null ) {
            // The id becomes the URL path, so "123" loads the site's /123.
            webView.loadUrl("https://www.newsportal.example/$articleID")
        } else {
            webView.loadUrl("https://www.newsportal.example?gallery=1")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Nothing to go back to: reload the home page
                        webView.loadUrl("https://www.newsportal.example/")
                    }
                    // Both branches consume Back, so Back never reaches the default handling that
                    // would finish the activity.
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
