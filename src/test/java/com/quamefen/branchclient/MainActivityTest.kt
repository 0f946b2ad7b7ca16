/*
 * Checks that MainActivity shows the POS page in a WebView with the QuamefenAndroid bridge, keeps
 * the screen on and asks for GoBackendService, and that back steps through WebView history before
 * finishing.
 */
package com.quamefen.branchclient

import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun opensThePos() {
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).lastLoadedUrl)
        // Opening the asset fails if it is missing, so the loaded URL points at a bundled file.
        activity.assets.open("public/index.html").close()
        assertTrue(shadowOf(webView).getJavascriptInterface("QuamefenAndroid") is WebAppBridge)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(GoBackendService::class.java.name,
            shadowOf(activity.application).nextStartedService.component?.className)
    }

    @Test
    fun backGoesBackInHistoryThenLeaves() {
        // The shadow's answer to canGoBack is set by hand to pick which branch of the back
        // handling runs.
        shadowOf(webView).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
