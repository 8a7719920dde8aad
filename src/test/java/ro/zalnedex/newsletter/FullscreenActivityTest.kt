/*
 * Starts FullscreenActivity under Robolectric with and without an article_id extra and checks
 * which URL its WebView loads first. It then drives the back key against a history seeded through
 * the WebView shadow, which records loaded URLs and goBack calls instead of fetching pages.
 */
package ro.zalnedex.newsletter

import android.content.Intent
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    private val home = "https://www.newsportal.example"

    /**
     * A null intent mimics a plain launch; setup() runs the lifecycle through resume, so the first
     * URL is already loaded.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(FullscreenActivity::class.java, intent).setup().get()
    private fun FullscreenActivity.webView() = findViewById<WebView>(R.id.webview)!!

    @Test
    fun launcherOpensGallery() {
        val webView = start().webView()
        assertEquals("$home?gallery=1", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun articleIdOpensArticle() {
        // The extra is appended as a path segment after the home address.
        assertEquals("$home/123", shadowOf(start(Intent().putExtra("article_id", "123")).webView()).lastLoadedUrl)
    }

    @Test
    fun backWalksHistoryThenLoadsHomeAndOtherKeysFallThrough() {
        val activity = start()
        val webView = shadowOf(activity.webView())
        // Two seeded entries make the first back press go back in history.
        webView.pushEntryToHistory("$home?gallery=1")
        webView.pushEntryToHistory("$home/7")
        val back = KeyEvent(ACTION_DOWN, KEYCODE_BACK)
        assertTrue(activity.onKeyDown(KEYCODE_BACK, back))
        assertEquals(1, webView.goBackInvocations)
        // With no history left, back loads the home page with a trailing slash instead of
        // finishing the activity, and still reports the key as handled.
        assertTrue(activity.onKeyDown(KEYCODE_BACK, back))
        assertEquals("$home/", webView.lastLoadedUrl)
        assertFalse(activity.isFinishing)
        // Keys other than back return false, leaving them to default handling.
        assertFalse(activity.onKeyDown(KEYCODE_A, KeyEvent(ACTION_DOWN, KEYCODE_A)))
    }
}
