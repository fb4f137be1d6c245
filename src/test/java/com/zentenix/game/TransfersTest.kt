/*
 * Robolectric tests that drive the activity's WebView through its shadowed download listener and
 * chrome client, then check what reaches the system DownloadManager, the toasts and the activities
 * started for a result. The download test expects each download to be queued with a file name as
 * title and the page's user agent as header, and a completion toast only while the browser is
 * shown. The upload test expects the picker to be started with REQ_FILE, the page to stay shown
 * across the picker's pause and resume, and the picked files, or null on cancel, to reach the
 * page's callback.
 */
package com.zentenix.game

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/** Downloads and file upload. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    @Test fun pageDownloadsGoToTheDownloadManagerAndFinishedOnesAreAnnounced() {
        // ShadowDownloadManager keeps its requests in shared state, so resetting it makes the
        // count start at zero and ids 0 and 1 belong to these two downloads.
        ShadowDownloadManager.reset()
        val act = launch().get()
        act.unlock()
        val listener = shadowOf(act.web()).downloadListener
        listener.onDownloadStart("https://files.example/report.pdf", "UA/1", null, "application/pdf", 10)
        // This URL carries no file name, so the title must come from the Content-Disposition
        // filename, giving "photo.jpg".
        listener.onDownloadStart("https://files.example/get?id=7", "UA/1", "attachment; filename=\"photo.jpg\"", "image/jpeg", 10)
        val dm = shadowOf(act.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(2, dm.requestCount)
        val titles = (0 until 2).map { shadowOf(dm.getRequest(it.toLong())).title.toString() }
        assertEquals(listOf("report.pdf", "photo.jpg"), titles)
        assertTrue(shadowOf(dm.getRequest(0L)).requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })

        // Cleared so the latest toast can only come from this broadcast.
        ShadowToast.reset()
        act.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); idle(100)
        assertEquals("Download finished · Menu → Downloads", ShadowToast.getTextOfLatestToast())
        // After Lock, the same broadcast must show no toast at all.
        act.click("Lock"); ShadowToast.reset()
        act.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); idle(100)
        assertEquals("not while the game shows", 0, ShadowToast.shownToastCount())

        act.unlock(); act.click("Menu"); sheet().click("Downloads"); idle(500)
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(act).nextStartedActivityForResult.intent.action)
    }

    @Test fun fileInputOpensThePickerWithoutRelockingAndGetsThePickedFiles() {
        val ctl = launch()
        val act = ctl.get()
        act.unlock()
        val got = ArrayList<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chrome = shadowOf(act.web()).webChromeClient
        // Each answer is appended to got, so got records the callback's answers in order: here the
        // first entry.
        chrome.onShowFileChooser(act.web(), ValueCallback { got += it }, params)
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(MainActivity.REQ_FILE, started.requestCode)
        // Stands in for the pause and resume that leaving for the picker and coming back cause.
        ctl.pause().resume()
        assertTrue("the picker does not relock", act.browserShown)

        val a = Uri.parse("content://docs/a"); val b = Uri.parse("content://docs/b")
        // Two items in the clip data; both must reach the page, in order.
        val data = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, data)
        assertEquals(listOf(a, b), got.single()!!.toList())

        chrome.onShowFileChooser(act.web(), ValueCallback { got += it }, params)
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick must answer the page with null rather than leave the callback waiting.
        assertEquals(listOf(null), got.drop(1))
    }
}
