package com.quamefen.branchclient

import android.content.ClipData
import android.content.Intent
import android.os.Environment
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/**
 * Native capabilities the page reaches for via window.QuamefenAndroid.
 *
 * Two jobs:
 *  - rpcToken(): hands the page the RPC token held by RpcToken.
 *  - shareFile(path, mimeType): export files live in the app's private
 *    filesDir/exports folder, so the page opens the native share sheet
 *    for them.
 */
class WebAppBridge(private val activity: MainActivity) {

    companion object {
        const val NAME = "QuamefenAndroid"
        /** Folder under filesDir that holds shareable export files. */
        const val EXPORTS_DIR = "exports"
        // Appended to the package name to form the FileProvider authority.
        private const val PROVIDER_SUFFIX = ".exports"
        private const val TAG = "QuamefenBridge"
    }

    /** The RPC token, as provided by RpcToken. */
    @JavascriptInterface
    @Throws(IOException::class)
    fun rpcToken(): String = RpcToken.get()

    /**
     * Opens the native share sheet for a file directly inside filesDir/exports/.
     * Files elsewhere are refused, except those already in public Downloads,
     * which need no sharing.
     */
    @JavascriptInterface
    fun shareFile(path: String, mimeType: String): String {
        return try {
            // A file already in public Downloads needs no sharing; anything
            // else must sit directly in the exports folder.
            val file = File(path).canonicalFile
            val exportsRoot = File(activity.filesDir, EXPORTS_DIR).canonicalFile
            // Paths are compared after canonicalisation, so ".." segments and symlinks are judged
            // by where they resolve.
            val parent = file.parentFile?.canonicalPath
            val publicDownloads = publicDownloads()?.canonicalPath
            if (parent == publicDownloads) return "unnecessary"
            // The parent must equal the exports root exactly, so files in its subfolders are
            // refused too.
            if (parent != exportsRoot.canonicalPath) {
                Log.w(TAG, "refused to share a file from outside the exports folder")
                return "refused"
            }
            if (!file.isFile) return "missing"

            val uri = FileProvider.getUriForFile(
                activity, activity.packageName + PROVIDER_SUFFIX, file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mimeType.ifBlank { "application/octet-stream" }
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant covers the data and ClipData URIs but not extras, so the URI is
                // also set as ClipData to reach the receiving app.
                clipData = ClipData.newRawUri(file.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, "Share ${file.name}")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // JavascriptInterface calls arrive off the main thread, so the chooser is posted to
            // the UI thread, and "ok" returns before it opens.
            activity.runOnUiThread { activity.startActivity(chooser) }
            "ok"
        } catch (e: Exception) {
            // Every failure reaches the page as a "failed:" string rather than an exception.
            Log.e(TAG, "share failed", e)
            "failed: ${e.message}"
        }
    }

    /** Public Downloads dir, or null where the platform can't resolve it. */
    private fun publicDownloads(): File? = try {
        Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            ?.canonicalFile
    } catch (e: Exception) {
        null
    }

}
