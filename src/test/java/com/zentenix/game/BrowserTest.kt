package com.zentenix.game

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test fun secretSequenceUnlocksInAndOutOfAGame() {
        val act = launch().get()
        act.taps(0, 3, 15, 12)
        assertFalse(act.browserShown)
        act.taps(0)
        assertTrue(act.browserShown && act.web().isShown && !act.game().isShown)

        act.onBackPressed()
        act.click("Play"); idle(2_000)
        act.unlock()
        assertTrue("in a game too", act.browserShown)
    }

    @Test fun slowOrWrongTapsDoNotUnlock() {
        val act = launch().get()
        act.taps(0, 3, 15, 12, 0, gap = 4_100)
        act.taps(0, 3, 12, 15, 0)
        assertFalse(act.browserShown)
        act.taps(3, 15, 12, 0)
        assertTrue("earlier taps don't matter", act.browserShown)
    }

    @Test fun backLeavingAndIdleTimeRelock() {
        val ctl = launch()
        val act = ctl.get()
        act.unlock()
        shadowOf(act.web()).setCanGoBack(true)
        act.onBackPressed()
        assertTrue(act.browserShown && shadowOf(act.web()).goBackInvocations == 1)
        shadowOf(act.web()).setCanGoBack(false)
        act.onBackPressed()
        assertFalse(act.browserShown)

        act.unlock(); act.click("Tabs")
        ctl.pause().resume()
        assertFalse("leaving relocks", act.browserShown)
        assertFalse("and closes sheets", ShadowDialog.getLatestDialog().isShowing)

        act.unlock()
        act.launchInternal(Intent(Intent.ACTION_VIEW), 1)
        ctl.pause().resume()
        assertTrue("not when the app started the other screen", act.browserShown)

        // The page loads: no auto-lock; once loaded, the idle period (30 s) relocks.
        shadowOf(act.web()).webViewClient.onPageStarted(act.web(), "https://example.com/", null)
        idle(40_000)
        assertTrue(act.browserShown)
        shadowOf(act.web()).webViewClient.onPageFinished(act.web(), "https://example.com/")
        val t = SystemClock.uptimeMillis()
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        idle(20_000)
        assertTrue(act.browserShown)
        idle(12_000)
        assertFalse(act.browserShown)
    }

    @Test fun addressBarLoadsAddressesAndSearchesWords() {
        val act = launch().get()
        act.unlock()
        val w = act.web()
        assertEquals("https://www.google.com/", shadowOf(w).lastLoadedUrl)
        act.type("example.com/a")
        assertEquals("https://example.com/a", shadowOf(w).lastLoadedUrl)
        act.type("tile memory & more")
        assertEquals("https://www.google.com/search?q=tile+memory+%26+more", shadowOf(w).lastLoadedUrl)
        act.store.engine = "duckduckgo"
        act.click("Home")
        assertEquals("https://duckduckgo.com/", shadowOf(w).lastLoadedUrl)
        act.click("Reload")
        assertEquals(1, shadowOf(w).reloadInvocations)
        act.click("Lock")
        assertFalse(act.browserShown)
    }

    @Test fun tabsOpenSwitchCloseAndComeBack() {
        val ctl = launch()
        val act = ctl.get()
        act.unlock()
        act.type("one.example")
        act.click("Tabs"); sheet().click("New tab"); idle(500)
        act.type("two.example")
        act.click("Tabs"); sheet().click("New tab"); idle(500)
        act.type("three.example")
        assertEquals(listOf("https://one.example", "https://two.example", "https://three.example"), act.store.openTabs)

        act.click("Tabs"); sheet().click("https://one.example"); idle(500)
        assertEquals("https://one.example", act.web().url)
        act.click("Tabs"); all(sheet()).filter { it.contentDescription == "Close" }[1].performClick(); idle(500)
        assertEquals(listOf("https://one.example", "https://three.example"), act.store.openTabs)
        assertEquals("https://one.example", act.web().url)

        ctl.pause().stop().destroy()
        val again = launch().get()
        again.unlock()
        assertEquals("https://three.example", again.web().url)
        again.click("Tabs")
        assertTrue(sheet().texts().containsAll(listOf("https://one.example", "https://three.example")))
    }
}
