/*
 * Checks what WebAppBridge.shareFile returns and which chooser it starts. A regular file directly
 * inside filesDir/exports is shared through a content URI with read permission. Other paths are
 * refused, a Downloads path is unnecessary and an absent file is missing.
 */
package com.quamefen.branchclient

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppBridgeTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        .getJavascriptInterface("QuamefenAndroid") as WebAppBridge
    private val exports = File(activity.filesDir, "exports").apply { mkdirs() }

    /**
     * Takes the next started activity, which must be a chooser granting URI read access, and
     * returns the SEND intent it wraps.
     */
    private fun sharedIntent(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertNotEquals(0, chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun sharesAnExportThroughTheFileProvider() {
        val file = File(exports, "sales.csv").apply { writeText("id,total") }
        assertEquals("ok", bridge.shareFile(file.path, "text/csv"))

        val send = sharedIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI names the exports provider authority and the file's name under the exports path.
        assertEquals("content://com.quamefen.branchclient.exports/exports/sales.csv", uri.toString())
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        assertNotEquals(0, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // A blank MIME type falls back to application/octet-stream.
        assertEquals("ok", bridge.shareFile(file.path, " "))
        assertEquals("application/octet-stream", sharedIntent().type)
    }

    @Test
    fun judgesWhereAPathResolves() {
        val outside = File(activity.filesDir, "branch.db").apply { writeText("db") }
        // Only direct children of exports count, so a file one folder down is refused.
        val nested = File(exports, "old/sales.csv").apply { parentFile!!.mkdirs(); writeText("x") }
        val link = File(exports, "link.db").toPath()
        // A link inside exports that points outside is refused, so the check follows links.
        Files.createSymbolicLink(link, outside.toPath())
        assertEquals("refused", bridge.shareFile(outside.path, "text/plain"))
        assertEquals("refused", bridge.shareFile(nested.path, "text/plain"))
        // A path through .. is judged where it resolves, not by its text.
        assertEquals("refused", bridge.shareFile("${exports.path}/../branch.db", "text/plain"))
        assertEquals("refused", bridge.shareFile(link.toString(), "text/plain"))

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals("unnecessary", bridge.shareFile(File(downloads, "sales.csv").path, "text/csv"))
        assertEquals("missing", bridge.shareFile(File(exports, "none.csv").path, "text/csv"))
        // None of the refused, unnecessary or missing calls started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
